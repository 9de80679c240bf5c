/* Stand-in for the cache core's WeakIdentityConcurrentMap: a concurrent map keyed by identity that drops entries whose key is collected. */
package net.sf.ehcache.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keys are compared by identity and held weakly.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class WeakIdentityConcurrentMap<K, V> {

  private final ConcurrentMap<IdentityWeakReference<K>, V> map = new ConcurrentHashMap<IdentityWeakReference<K>, V>();
  private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

  public V put(K key, V value) {
    cleanUp();
    return map.put(new IdentityWeakReference<K>(key, queue), value);
  }

  public V get(K key) {
    cleanUp();
    return map.get(new IdentityWeakReference<K>(key, null));
  }

  public V remove(K key) {
    cleanUp();
    return map.remove(new IdentityWeakReference<K>(key, null));
  }

  /**
   * The keys still alive, as an identity set.
   */
  public Set<K> keySet() {
    cleanUp();
    Set<K> keys = Collections.newSetFromMap(new IdentityHashMap<K, Boolean>());
    for (IdentityWeakReference<K> ref : map.keySet()) {
      K k = ref.get();
      if (k != null) {
        keys.add(k);
      }
    }
    return keys;
  }

  private void cleanUp() {
    Reference<? extends K> ref;
    while ((ref = queue.poll()) != null) {
      map.remove(ref);
    }
  }

  @Override
  public String toString() {
    return map.toString();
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
      Object mine = get();
      return mine != null && mine == ((IdentityWeakReference<?>) o).get();
    }

    @Override
    public String toString() {
      return String.valueOf(get());
    }
  }
}
