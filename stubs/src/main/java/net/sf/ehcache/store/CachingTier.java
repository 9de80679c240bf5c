/* Stand-in for the cache core's CachingTier: a bounded cache in front of an authoritative tier. */
package net.sf.ehcache.store;

import java.util.concurrent.Callable;

/**
 * A caching tier; a miss loads from the given source and keeps the result.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface CachingTier<K, V> {

  V get(K key, Callable<V> source, boolean updateStats);

  V remove(K key);

  void clear();

  void addListener(Listener<K, V> listener);

  int getInMemorySize();

  int getOffHeapSize();

  boolean contains(K key);

  long getInMemorySizeInBytes();

  long getOffHeapSizeInBytes();

  Policy getEvictionPolicy();

  void setEvictionPolicy(Policy policy);

  /**
   * Told of each entry the tier evicts.
   *
   * @param <K> key type
   * @param <V> value type
   */
  interface Listener<K, V> {

    void evicted(K key, V value);
  }
}
