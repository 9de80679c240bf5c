/* Stand-in for the off-heap store library's EvictionListener: told of each evicted mapping. */
package com.symelia.offheapstore.eviction;

/**
 * Told of each mapping a segment evicts, after it left the segment.
 */
public interface EvictionListener<K, V> {

  void evicted(K key, V value);
}
