package net.sf.ehcache.store.offheap.cachingtier;

import com.symelia.offheapstore.eviction.EvictionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.store.CachingTier;

/**
 * Passes each mapping the off-heap map evicts on to the caching tier's listeners.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class CachingTierEvictionListener<K, V> implements EvictionListener<K, V> {

  /**
   * Iteration runs over a snapshot. A listener added during an eviction misses only that eviction
   * and never causes a ConcurrentModificationException.
   */
  private final List<CachingTier.Listener<K, V>> listeners = new CopyOnWriteArrayList<CachingTier.Listener<K, V>>();

  @Override
  public void evicted(K key, V value) {
    for (CachingTier.Listener<K, V> listener : listeners) {
      // A listener that throws stops the rest from hearing of this eviction.
      listener.evicted(key, value);
    }
  }

  /**
   * The live list of listeners; adding to it subscribes.
   */
  public List<CachingTier.Listener<K, V>> getListeners() {
    return listeners;
  }
}
