/* Stand-in for the off-heap store library's WeakIdentityHashMap: identity keys held weakly. */
package com.symelia.offheapstore.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Map comparing keys by identity and dropping entries whose key has been collected. Not
 * thread-safe: callers synchronize.
 */
public class WeakIdentityHashMap<K, V> {

  private final Map<IdentityWeakReference<K>, V> map = new HashMap<IdentityWeakReference<K>, V>();
  private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

  public V get(K key) {
    expunge();
    return map.get(new IdentityWeakReference<K>(key, null));
  }

  public V put(K key, V value) {
    expunge();
    return map.put(new IdentityWeakReference<K>(key, queue), value);
  }

  private void expunge() {
    Reference<? extends K> ref;
    while ((ref = queue.poll()) != null) {
      map.remove(ref);
    }
  }

  private static final class IdentityWeakReference<T> extends WeakReference<T> {
    private final int hash;

    IdentityWeakReference(T referent, ReferenceQueue<T> queue) {
      super(referent, queue);
      this.hash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof IdentityWeakReference)) {
        return false;
      }
      Object referent = get();
      return referent != null && referent == ((IdentityWeakReference<?>) o).get();
    }
  }
}
