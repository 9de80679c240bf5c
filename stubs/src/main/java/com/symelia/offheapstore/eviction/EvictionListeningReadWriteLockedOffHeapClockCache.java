/* Stand-in for the off-heap store library's EvictionListeningReadWriteLockedOffHeapClockCache: a segment reporting evictions. */
package com.symelia.offheapstore.eviction;

import com.symelia.offheapstore.ReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.StorageEngine;

import java.util.concurrent.locks.Lock;

/**
 * A clock cache segment that hands each evicted key and value to an {@link EvictionListener}.
 */
public class EvictionListeningReadWriteLockedOffHeapClockCache<K, V> extends ReadWriteLockedOffHeapClockCache<K, V> {

  private final EvictionListener<K, V> listener;

  public EvictionListeningReadWriteLockedOffHeapClockCache(EvictionListener<K, V> listener, PageSource tableSource,
      StorageEngine<? super K, ? super V> storageEngine, int tableSize) {
    super(tableSource, storageEngine, tableSize);
    this.listener = listener;
  }

  @Override
  public boolean evict(int index, boolean shrink) {
    Lock l = writeLock();
    l.lock();
    try {
      K key = getKeyAtTableOffset(index);
      V value = getAtTableOffset(index);
      boolean evicted = super.evict(index, shrink);
      if (evicted) {
        listener.evicted(key, value);
      }
      return evicted;
    } finally {
      l.unlock();
    }
  }
}
