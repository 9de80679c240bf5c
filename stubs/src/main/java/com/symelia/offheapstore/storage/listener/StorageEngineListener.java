/* Stand-in for the off-heap store library's StorageEngineListener: base of the engine listeners. */
package com.symelia.offheapstore.storage.listener;

/**
 * Marker for listeners a {@link ListenableStorageEngine} accepts: runtime and recovery listeners.
 */
public interface StorageEngineListener<K, V> {
}
