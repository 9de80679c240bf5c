/* Stand-in for the off-heap store library's PersistentStorageEngine: a storage engine with persistent state. */
package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.storage.StorageEngine;

/**
 * A storage engine whose mappings outlive the process.
 */
public interface PersistentStorageEngine<K, V> extends StorageEngine<K, V>, Persistent {

  /**
   * Takes back a mapping written before a restart, as listed by the owning segment.
   */
  void recoverMapping(long encoding, int hash, int metadata);
}
