package net.sf.ehcache.store.offheap.disk.persistent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.store.offheap.disk.EhcachePersistentConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;

/**
 * A disk store whose data file outlives it. {@link #flush} and {@link #dispose} write the index
 * file: the data file's timestamp, then the map's segments. The index describes the data only as
 * of that moment, so the store deletes it when it starts; a missing or out-of-date index makes the
 * next start begin empty.
 */
public class OffHeapPersistentDiskStore extends OffHeapDiskStore {

  private final File indexFile;

  public OffHeapPersistentDiskStore(File dataFile, File indexFile, EhcachePersistentConcurrentOffHeapClockCache map,
      RegisteredEventListeners eventService, Pool onDiskPool, Ehcache cache, LuceneIndexedSearchManager searchManager) {
    super(dataFile, map, eventService, onDiskPool, cache, searchManager);
    this.indexFile = indexFile;
    indexFile.delete();
  }

  /**
   * Writes pending data out, then the index.
   */
  @Override
  public void flush() throws IOException {
    // Data is flushed first, so the timestamp the index records is taken after the last data
    // write.
    map.flush();
    writeIndex();
  }

  /**
   * Closes the data file and writes the index; the data file is kept.
   */
  @Override
  public void dispose() {
    // Only the first call moves the status from alive to shutdown; later calls do nothing.
    if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
      try {
        // The map is closed before the index is written, so the recorded timestamp follows the
        // final write to the data file.
        map.close();
        writeIndex();
        // The accessor is unlinked only after the index has been written.
        onDiskPoolAccessor.unlink();
      } catch (IOException e) {
        throw new CacheException("Failed to cleanly dispose the disk store", e);
      }
    }
  }

  /**
   * Synchronized so a flush and a dispose cannot write the same index file at once.
   */
  private synchronized void writeIndex() throws IOException {
    try (ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile)))) {
      // The timestamp goes first because recovery reads it before handing the stream to the map.
      output.writeLong(dataFile.lastModified());
      map.persist(output);
    }
  }
}
