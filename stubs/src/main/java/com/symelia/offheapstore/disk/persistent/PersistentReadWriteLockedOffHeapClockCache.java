/* Stand-in for the off-heap store library's PersistentReadWriteLockedOffHeapClockCache: a segment that survives restarts. */
package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.ReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.disk.paging.MappedPageSource;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.locks.Lock;

/**
 * A clock cache segment over a persistent storage engine, its table in the data file. {@link
 * #persist} writes the table's mappings and the engine's state; {@link #bootstrap} reads them back
 * into a segment built with {@code bootstrap} true, which leaves its table unallocated until then
 * so that no new page lands on recovered data.
 */
public class PersistentReadWriteLockedOffHeapClockCache<K, V> extends ReadWriteLockedOffHeapClockCache<K, V> implements Persistent {

  private final PersistentStorageEngine<? super K, ? super V> persistentEngine;

  public PersistentReadWriteLockedOffHeapClockCache(MappedPageSource tableSource, PersistentStorageEngine<? super K, ? super V> storageEngine,
      int tableSize, boolean bootstrap) {
    super(tableSource, false, storageEngine, tableSize, !bootstrap);
    this.persistentEngine = storageEngine;
  }

  @Override
  public void flush() throws IOException {
    persistentEngine.flush();
  }

  @Override
  public void close() throws IOException {
    persistentEngine.close();
  }

  @Override
  public void persist(ObjectOutput output) throws IOException {
    Lock l = readLock();
    l.lock();
    try {
      output.writeInt(size());
      for (int i = 0; i < getTableCapacity(); i++) {
        if (isUsedAt(i)) {
          output.writeInt(hashAt(i));
          output.writeInt(metadataAt(i));
          output.writeLong(encodingAt(i));
        }
      }
      persistentEngine.persist(output);
    } finally {
      l.unlock();
    }
  }

  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    Lock l = writeLock();
    l.lock();
    try {
      int count = input.readInt();
      int[] hashes = new int[count];
      int[] metadata = new int[count];
      long[] encodings = new long[count];
      for (int i = 0; i < count; i++) {
        hashes[i] = input.readInt();
        metadata[i] = input.readInt();
        encodings[i] = input.readLong();
      }
      persistentEngine.bootstrap(input);
      for (int i = 0; i < count; i++) {
        persistentEngine.recoverMapping(encodings[i], hashes[i], metadata[i]);
      }
      for (int i = 0; i < count; i++) {
        installEncoding(hashes[i], metadata[i], encodings[i]);
      }
    } finally {
      l.unlock();
    }
  }
}
