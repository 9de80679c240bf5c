package net.sf.ehcache.store.offheap.disk;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.persistent.PersistentConcurrentOffHeapClockCache;
import com.symelia.offheapstore.disk.persistent.PersistentStorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.offheap.factories.EhcachePersistentSegmentFactory;
import net.sf.ehcache.store.offheap.factories.EhcachePersistentSegmentFactory.EhcachePersistentSegment;

import org.quarorio.statistics.observer.OperationObserver;

/**
 * The disk store's map: elements in the data file, striped over persistent segments bounded
 * together by the cache's maxEntriesLocalDisk. Closing it finishes the pending writes, stops the
 * write threads and closes the data file.
 */
public class EhcachePersistentConcurrentOffHeapClockCache extends PersistentConcurrentOffHeapClockCache<Serializable, Element> {

  /**
   * Queued writes past which the store reports its buffer as full.
   */
  private static final long MAX_PENDING_WRITES = 10000;

  private final MappedPageSource source;
  private final DiskWriteThreadPool writeWorkers;
  private final AtomicInteger evictionStart = new AtomicInteger();

  /**
   * A new, empty map.
   */
  public EhcachePersistentConcurrentOffHeapClockCache(RegisteredEventListeners evictionListener, OperationObserver<EvictionOutcome> evictionObserver,
      CacheConfiguration cacheConfig, MappedPageSource source, DiskWriteThreadPool writeWorkers,
      Factory<? extends PersistentStorageEngine<? super Serializable, ? super Element>> storageEngineFactory, int tableSize, int concurrency) {
    // The last factory argument is false for a new map and true in the recovery constructor.
    super(new EhcachePersistentSegmentFactory(evictionListener, evictionObserver, source, storageEngineFactory, tableSize,
        cacheConfig.getMaxEntriesLocalDisk(), false), concurrency);
    this.source = source;
    this.writeWorkers = writeWorkers;
  }

  /**
   * A map to be recovered: the segment count is read from {@code input}, the mappings by a later
   * {@link #bootstrap}.
   */
  public EhcachePersistentConcurrentOffHeapClockCache(ObjectInput input, RegisteredEventListeners evictionListener,
      OperationObserver<EvictionOutcome> evictionObserver, CacheConfiguration cacheConfig, MappedPageSource source, DiskWriteThreadPool writeWorkers,
      Factory<? extends PersistentStorageEngine<? super Serializable, ? super Element>> storageEngineFactory, int tableSize) throws IOException {
    // No concurrency argument is given here, because the segment count comes from input.
    super(input, new EhcachePersistentSegmentFactory(evictionListener, evictionObserver, source, storageEngineFactory, tableSize,
        cacheConfig.getMaxEntriesLocalDisk(), true));
    this.source = source;
    this.writeWorkers = writeWorkers;
  }

  public boolean remove(Object key, Element value, ElementValueComparator comparator) {
    // Conditional operations go straight to the segment owning the key.
    return segment(key).remove(key, value, comparator);
  }

  public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
    return segment(key).replace(key, oldValue, newValue, comparator);
  }

  /**
   * Evicts one element, trying the segments in turn from where the last call left off; null when
   * every segment is empty.
   */
  public Element evictOne() {
    List<Segment<Serializable, Element>> segments = getSegments();
    // The start advances on every call, so successive evictions begin at different segments.
    // floorMod below keeps the index valid once the counter wraps negative.
    int start = evictionStart.getAndIncrement();
    for (int i = 0; i < segments.size(); i++) {
      // Each segment is tried at most once per call. A null from evict moves on to the next
      // segment.
      Element evicted = ((EhcachePersistentSegment) segments.get(Math.floorMod(start + i, segments.size()))).evict();
      if (evicted != null) {
        return evicted;
      }
    }
    return null;
  }

  /**
   * Whether more writes wait for the disk than the store lets pile up.
   */
  public boolean bufferFull() {
    // The pending count must exceed 10000, so exactly 10000 queued writes is not full.
    return writeWorkers.getTotalQueueSize() > MAX_PENDING_WRITES;
  }

  @Override
  public void close() throws IOException {
    try {
      // The finally block stops the write threads and closes the source even when super.close
      // throws. shutdown lets queued writes run, but it does not wait for them.
      super.close();
    } finally {
      writeWorkers.shutdown();
      source.close();
    }
  }

  private EhcachePersistentSegment segment(Object key) {
    // The cast holds because every segment comes from EhcachePersistentSegmentFactory.
    return (EhcachePersistentSegment) segmentFor(key);
  }
}
