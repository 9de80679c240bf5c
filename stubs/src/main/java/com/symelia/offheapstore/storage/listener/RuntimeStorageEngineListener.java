/* Stand-in for the off-heap store library's RuntimeStorageEngineListener: told of writes, frees, clears. */
package com.symelia.offheapstore.storage.listener;

import java.nio.ByteBuffer;

/**
 * Told of each change a storage engine makes while running.
 */
public interface RuntimeStorageEngineListener<K, V> extends StorageEngineListener<K, V> {

  void written(K key, V value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata, long encoding);

  /**
   * @param removed true when the mapping left the map (removal or eviction), false when it was
   *        replaced by a newer one
   */
  void freed(long encoding, int hash, ByteBuffer binaryKey, boolean removed);

  void cleared();
}
