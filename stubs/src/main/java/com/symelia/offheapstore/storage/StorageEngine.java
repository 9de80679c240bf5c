/* Stand-in for the off-heap store library's StorageEngine: where a segment's keys and values live. */
package com.symelia.offheapstore.storage;

import java.nio.ByteBuffer;

/**
 * Stores encoded mappings and names each by a long encoding, which the segment keeps in its
 * table. Called under the owning segment's lock.
 */
public interface StorageEngine<K, V> {

  /**
   * Stores the mapping and returns its encoding, or null when there is no room.
   */
  Long writeMapping(K key, V value, int hash, int metadata);

  /**
   * Stores an already encoded mapping (as read back by {@link #readBinaryKey} and
   * {@link #readBinaryValue}); null when there is no room.
   */
  Long writeBinaryMapping(ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata);

  /**
   * @param removal true when the mapping leaves the map, false when a newer one replaces it
   */
  void freeMapping(long encoding, int hash, boolean removal);

  V readValue(long encoding);

  K readKey(long encoding, int hash);

  boolean equalsKey(Object key, long encoding);

  ByteBuffer readBinaryKey(long encoding);

  ByteBuffer readBinaryValue(long encoding);

  boolean equalsBinaryKey(ByteBuffer binaryKey, long encoding);

  /**
   * Frees every mapping.
   */
  void clear();

  long getAllocatedMemory();

  long getOccupiedMemory();

  /**
   * Frees every mapping and gives back all memory; the engine is not used afterwards.
   */
  void destroy();
}
