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
 * so that no new page lands on recovered data. Once every segment sharing the data file has
 * bootstrapped (and so claimed its regions), {@link #installRecovered()} builds the table.
 */
public class PersistentReadWriteLockedOffHeapClockCache<K, V> extends ReadWriteLockedOffHeapClockCache<K, V> implements Persistent {

  private final PersistentStorageEngine<? super K, ? super V> persistentEngine;
  private int[] recoveredHashes;
  private int[] recoveredMetadata;
  private long[] recoveredEncodings;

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

  /**
   * Reads back what {@link #persist} wrote and claims the recovered mappings in the data file.
   */
  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    Lock l = writeLock();
    l.lock();
    try {
      int count = input.readInt();
      recoveredHashes = new int[count];
      recoveredMetadata = new int[count];
      recoveredEncodings = new long[count];
      for (int i = 0; i < count; i++) {
        recoveredHashes[i] = input.readInt();
        recoveredMetadata[i] = input.readInt();
        recoveredEncodings[i] = input.readLong();
      }
      persistentEngine.bootstrap(input);
      for (int i = 0; i < count; i++) {
        persistentEngine.recoverMapping(recoveredEncodings[i], recoveredHashes[i], recoveredMetadata[i]);
      }
    } finally {
      l.unlock();
    }
  }

  /**
   * Puts the mappings read by {@link #bootstrap} into a newly allocated table.
   */
  public void installRecovered() {
    Lock l = writeLock();
    l.lock();
    try {
      if (recoveredEncodings == null) {
        throw new IllegalStateException("Segment not bootstrapped");
      }
      for (int i = 0; i < recoveredEncodings.length; i++) {
        installEncoding(recoveredHashes[i], recoveredMetadata[i], recoveredEncodings[i]);
      }
      recoveredHashes = null;
      recoveredMetadata = null;
      recoveredEncodings = null;
    } finally {
      l.unlock();
    }
  }
}
