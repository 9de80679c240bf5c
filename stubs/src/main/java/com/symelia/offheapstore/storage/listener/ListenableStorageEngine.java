/* Stand-in for the off-heap store library's ListenableStorageEngine: an engine that takes listeners. */
package com.symelia.offheapstore.storage.listener;

import com.symelia.offheapstore.storage.StorageEngine;

/**
 * A storage engine that reports its changes to registered listeners.
 */
public interface ListenableStorageEngine<K, V> extends StorageEngine<K, V> {

  void registerListener(StorageEngineListener<? super K, ? super V> listener);
}
