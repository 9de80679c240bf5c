/* Stand-in for the off-heap store library's RecoveryStorageEngineListener: told of recovered mappings. */
package com.symelia.offheapstore.storage.listener;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * Told of each mapping a storage engine gets back from disk or from a restart log.
 */
public interface RecoveryStorageEngineListener<K, V> extends StorageEngineListener<K, V> {

  void recovered(Callable<? extends K> key, Callable<? extends V> value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash,
      int metadata, long encoding);
}
