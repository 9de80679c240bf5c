/* Stand-in for the off-heap store library's Segment: one locked part of a striped off-heap map. */
package com.symelia.offheapstore;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One segment of a striped map: a map over its own storage engine, guarded by its own lock.
 */
public interface Segment<K, V> extends ConcurrentMap<K, V> {

  V put(K key, V value, int metadata);

  /**
   * Puts only if that needs no eviction; when there is no room the key ends up unmapped.
   */
  V fill(K key, V value);

  /**
   * The metadata bits in {@code mask}, or null when the key is not mapped.
   */
  Integer getMetadata(Object key, int mask);

  /**
   * Sets the bits in {@code mask} to those of {@code values}; returns the old masked bits, or
   * null when the key is not mapped.
   */
  Integer getAndSetMetadata(Object key, int mask, int values);

  /**
   * Stores an encoded mapping as given by a storage engine's binary reads.
   */
  void installBinaryMapping(int hash, ByteBuffer binaryKey, ByteBuffer binaryValue, int metadata);

  /**
   * Evicts one entry; false when none can be evicted.
   */
  boolean shrink();

  ReentrantReadWriteLock getReadWriteLock();

  long getSize();

  long getAllocatedMemory();

  long getOccupiedMemory();

  void destroy();
}
