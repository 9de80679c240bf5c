/* Stand-in for the off-heap store library's FileBackedStorageEngine: mappings kept in the data file. */
package com.symelia.offheapstore.disk.storage;

import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.persistent.PersistentPortability;
import com.symelia.offheapstore.disk.persistent.PersistentStorageEngine;
import com.symelia.offheapstore.storage.RecordStorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Keeps each mapping's record in a region of the data file, its encoding being the region's
 * offset. Writes reach the file on the executor's thread; until then reads are answered from the
 * pending bytes. The executor stays its maker's to shut down.
 */
public class FileBackedStorageEngine<K, V> extends RecordStorageEngine<K, V> implements PersistentStorageEngine<K, V> {

  private final MappedPageSource source;
  private final PersistentPortability<? super K> keyPortability;
  private final PersistentPortability<? super V> valuePortability;
  private final ExecutorService writer;
  private final boolean fresh;
  private final Map<Long, ByteBuffer> pending = new ConcurrentHashMap<Long, ByteBuffer>();
  private final Set<Long> mappings = new HashSet<Long>();
  private long occupied;

  /**
   * @param pageSize the page size a packing engine would use; regions here are sized to fit each
   *        mapping, so it is not needed
   * @param executorFactory makes the executor each engine writes through
   * @param fresh true for an engine over a new file, false for one whose mappings are recovered
   */
  public static <K, V> Factory<FileBackedStorageEngine<K, V>> createFactory(final MappedPageSource source, int pageSize,
      final PersistentPortability<? super K> keyPortability, final PersistentPortability<? super V> valuePortability,
      final Factory<? extends ExecutorService> executorFactory, final boolean fresh) {
    return new Factory<FileBackedStorageEngine<K, V>>() {
      @Override
      public FileBackedStorageEngine<K, V> newInstance() {
        return new FileBackedStorageEngine<K, V>(source, keyPortability, valuePortability, executorFactory.newInstance(), fresh);
      }
    };
  }

  public FileBackedStorageEngine(MappedPageSource source, PersistentPortability<? super K> keyPortability,
      PersistentPortability<? super V> valuePortability, ExecutorService writer, boolean fresh) {
    super(keyPortability, valuePortability);
    this.source = source;
    this.keyPortability = keyPortability;
    this.valuePortability = valuePortability;
    this.writer = writer;
    this.fresh = fresh;
  }

  @Override
  protected Long store(final ByteBuffer record) {
    final long encoding = source.allocateRegion(record.capacity());
    pending.put(encoding, record);
    mappings.add(encoding);
    occupied += record.capacity();
    writer.execute(new Runnable() {
      @Override
      public void run() {
        writeOut(encoding, record);
      }
    });
    return encoding;
  }

  private synchronized void writeOut(long encoding, ByteBuffer bytes) {
    if (pending.get(encoding) == bytes) {
      try {
        ByteBuffer b = bytes.duplicate();
        long position = encoding;
        while (b.hasRemaining()) {
          position += source.getChannel().write(b, position);
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      pending.remove(encoding);
    }
  }

  @Override
  protected void free(long encoding) {
    int length = record(encoding).capacity();
    synchronized (this) {
      pending.remove(encoding);
      mappings.remove(encoding);
      source.freeRegion(encoding);
    }
    occupied -= length;
  }

  /**
   * The whole record of a mapping: from the pending writes, or else from the file.
   */
  @Override
  protected ByteBuffer record(long encoding) {
    ByteBuffer bytes = pending.get(encoding);
    if (bytes != null) {
      return bytes.duplicate();
    }
    try {
      ByteBuffer header = ByteBuffer.allocate(HEADER);
      readFully(header, encoding);
      ByteBuffer record = ByteBuffer.allocate(HEADER + header.getInt(0) + header.getInt(4));
      readFully(record, encoding);
      record.flip();
      return record;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void readFully(ByteBuffer buffer, long position) throws IOException {
    while (buffer.hasRemaining()) {
      int read = source.getChannel().read(buffer, position + buffer.position());
      if (read < 0) {
        throw new IOException("Unexpected end of data file at " + (position + buffer.position()));
      }
    }
  }

  @Override
  public void recoverMapping(final long encoding, final int hash, int metadata) {
    if (fresh) {
      throw new IllegalStateException("A fresh engine has no mappings to recover");
    }
    try {
      ByteBuffer header = ByteBuffer.allocate(HEADER);
      readFully(header, encoding);
      int length = HEADER + header.getInt(0) + header.getInt(4);
      source.claimRegion(encoding, length);
      mappings.add(encoding);
      occupied += length;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (!listeners.isEmpty()) {
      listeners.recovered(new Callable<K>() {
        @Override
        public K call() {
          return readKey(encoding, hash);
        }
      }, new Callable<V>() {
        @Override
        public V call() {
          return readValue(encoding);
        }
      }, readBinaryKey(encoding), readBinaryValue(encoding), hash, metadata, encoding);
    }
  }

  @Override
  public synchronized void destroy() {
    for (Long encoding : mappings) {
      pending.remove(encoding);
      source.freeRegion(encoding);
    }
    mappings.clear();
    occupied = 0;
  }

  @Override
  public long getAllocatedMemory() {
    return occupied;
  }

  @Override
  public long getOccupiedMemory() {
    return occupied;
  }

  /**
   * Writes out every pending mapping on the caller's thread, then forces the file.
   */
  @Override
  public void flush() throws IOException {
    for (Map.Entry<Long, ByteBuffer> e : pending.entrySet()) {
      try {
        writeOut(e.getKey(), e.getValue());
      } catch (UncheckedIOException ex) {
        throw ex.getCause();
      }
    }
    source.getChannel().force(false);
  }

  @Override
  public void close() throws IOException {
    flush();
  }

  /**
   * Writes the portabilities' state; the mappings themselves are listed by the owning segment.
   */
  @Override
  public void persist(ObjectOutput output) throws IOException {
    keyPortability.persist(output);
    valuePortability.persist(output);
  }

  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    keyPortability.bootstrap(input);
    valuePortability.bootstrap(input);
  }

  @Override
  public String toString() {
    return "FileBackedStorageEngine[mappings=" + mappings.size() + ", pending writes=" + pending.size() + ", occupied=" + occupied + "]";
  }
}
