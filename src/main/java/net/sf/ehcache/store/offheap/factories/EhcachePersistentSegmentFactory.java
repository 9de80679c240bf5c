/*
 * Supplies segments for a persistent off-heap clock cache. Each new segment gets its own storage
 * engine from the engine factory, plus the shared mapped page source, the table size and the
 * bootstrap flag. With a positive capacity, every segment from one factory shares a single
 * AtomicLong entry count and that capacity. Each insertion increments the count and, when it is
 * over capacity, evicts up to two entries from the segment that inserted. Segments report puts,
 * removals, evictions and expiries to the cache's event listeners and record each eviction with
 * the statistics observer. Conditional remove and replace compare elements with a supplied
 * comparator while holding the segment's write lock.
 */
package net.sf.ehcache.store.offheap.factories;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.persistent.PersistentReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.disk.persistent.PersistentStorageEngine;
import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.CacheOperationOutcomes;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;

import org.quarorio.statistics.observer.OperationObserver;

/**
 * {@link com.symelia.offheapstore.util.Factory} for {@link net.sf.ehcache.store.offheap.factories.EhcachePersistentSegmentFactory.EhcachePersistentSegment}.
 * <p>
 * This factory uses the {@link com.symelia.offheapstore.disk.paging.MappedPageSource} backed
 * {@link com.symelia.offheapstore.disk.persistent.PersistentStorageEngine}s to provide off-heap storage through
 * disk paging and persistence.
 * <p>
 * Each segment created by the factory is a {@code PersistentReadWriteLockedOffHeapClockCache} implementation using its own
 * {@code PersistentStorageEngine} and the shared {@code MappedPageSource}.
 * In addition, this version uses the size and capacity passed in to enforce size and capacity eviction.
 */
public class EhcachePersistentSegmentFactory implements Factory<Segment<Serializable, Element>> {

  private final RegisteredEventListeners evictionListener;
  private final OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver;
  private final Factory<? extends PersistentStorageEngine<? super Serializable, ? super Element>> storageEngineFactory;
  private final MappedPageSource tableSource;
  private final int tableSize;
  private final boolean bootstrap;

  /**
   * This is the entry count shared by every segment this factory creates; it is handed to segments
   * only when capacity is positive.
   */
  private final AtomicLong size = new AtomicLong();
  private final long capacity;

  /**
   * Constructs the factory with the components to construct each
   * {@link net.sf.ehcache.store.offheap.factories.EhcachePersistentSegmentFactory.EhcachePersistentSegment} uses.
   * Note that all {@code Segment}s constructed with the same factory share the {@code MappedPageSource}.
   *
   * @param evictionListener eviction event listener
   * @param evictionObserver observer of eviction operations
   * @param source page source for the persistence memory
   * @param storageEngineFactory factory for segment storage engines
   * @param initialTableSize  initial table size
   * @param capacity maximum number of entries shared by all segments, or a non-positive value for no limit
   * @param bootstrap {@code true} if the segments need to run bootstrap
   */
  public EhcachePersistentSegmentFactory(final RegisteredEventListeners evictionListener,
                                         OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver, MappedPageSource source,
                                         Factory<? extends PersistentStorageEngine<? super Serializable, ? super Element>> storageEngineFactory,
                                         int initialTableSize, long capacity, boolean bootstrap) {
    this.evictionListener = evictionListener;
    this.evictionObserver = evictionObserver;
    this.storageEngineFactory = storageEngineFactory;
    this.tableSource = source;
    this.tableSize = initialTableSize;
    this.bootstrap = bootstrap;
    this.capacity = capacity;
  }

  @Override
  public EhcachePersistentSegment newInstance() {
    // The engine is created before the segment. If the segment constructor throws a
    // RuntimeException, the engine is destroyed and the exception rethrown.
    PersistentStorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
    try {
      // With zero or a negative capacity, the shorter constructor is used, which gives the segment
      // its own counter and an unreachable limit.
      if (capacity > 0) {
        return new EhcachePersistentSegment(evictionListener,
            evictionObserver,
            tableSource,
            storageEngine,
            tableSize,
            size,
            capacity,
            bootstrap);

      } else {
        return new EhcachePersistentSegment(evictionListener,
            evictionObserver,
            tableSource,
            storageEngine,
            tableSize,
            bootstrap);
      }
    } catch (RuntimeException e) {
      storageEngine.destroy();
      throw e;
    }
  }


  /**
   * {@link com.symelia.offheapstore.disk.persistent.PersistentReadWriteLockedOffHeapClockCache} implementation using a
   * {@link com.symelia.offheapstore.disk.paging.MappedPageSource} backed storage engine for a primary table area
   * and off-heap storage.
   */
  public static class EhcachePersistentSegment extends PersistentReadWriteLockedOffHeapClockCache<Serializable, Element> {
    private final RegisteredEventListeners evictionListener;
    private final OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver;
    /**
     * This may be shared with sibling segments. It is incremented in added and decremented in
     * removed, so it tracks live entries across all of them.
     */
    private final AtomicLong globalSize;
    private final long globalCapacity;

    EhcachePersistentSegment(RegisteredEventListeners evictionListener,
                             OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver, MappedPageSource source,
                             PersistentStorageEngine<? super Serializable, ? super Element> storageEngine,
                             int tableSize, AtomicLong size, long capacity, boolean bootstrap) {
      super(source, storageEngine, tableSize, bootstrap);
      this.evictionListener = evictionListener;
      this.evictionObserver = evictionObserver;
      this.globalSize = size;
      this.globalCapacity = capacity;
    }

    EhcachePersistentSegment(RegisteredEventListeners evictionListener,
                             OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver, MappedPageSource source,
                             PersistentStorageEngine<? super Serializable, ? super Element> storageEngine,
                             int tableSize, boolean bootstrap) {
      // With Long.MAX_VALUE as capacity, currentSize minus capacity stays negative for any
      // reachable count, so added never evicts.
      this(evictionListener, evictionObserver, source, storageEngine, tableSize, new AtomicLong(), Long.MAX_VALUE, bootstrap);
    }

    @Override
    protected void added(int position) {
      super.added(position);
      // Example: with capacity 100, a count of 101 gives min(1, 2), so one eviction. A count of
      // 103 gives two. The evictions come from this segment even when other segments hold the
      // surplus.
      long currentSize = globalSize.incrementAndGet();
      long evict = Math.min(currentSize - globalCapacity, 2);
      for (long i = 0; i < evict; i++) {
        try {
          // A failure to find a victim is swallowed, and the loop moves on to its next attempt.
          storageEngineFailure(position, null);
        } catch (OversizeMappingException e) {
          continue;
        }
      }
    }

    /**
     * Throws OversizeMappingException when the segment is empty, when the only entry is the one
     * being added, or when no eviction index exists; otherwise it evicts one entry other than
     * activeIndex.
     */
    private void storageEngineFailure(int activeIndex, Object failure) {
      if (isEmpty()) {
        //noinspection StringBufferReplaceableByString
        StringBuilder sb = new StringBuilder("Storage Engine and Eviction Failed.\n");
        sb.append("Storage Engine : ").append(storageEngine);
        throw new OversizeMappingException(sb.toString());
      } else {
        int evictionIndex;
        // getEvictionIndex is called again while it returns the slot just added. With a single
        // entry that slot is the only candidate, so the loop throws instead.
        while ((evictionIndex = getEvictionIndex()) == activeIndex) {
          if (size() == 1) {
            //noinspection StringBufferReplaceableByString
            StringBuilder sb = new StringBuilder("Storage Engine and Eviction Failed.\n");
            sb.append("Storage Engine : ").append(storageEngine);
            throw new OversizeMappingException(sb.toString());
          }
        }
        if (evictionIndex < 0) {
          //noinspection StringBufferReplaceableByString
          StringBuilder sb = new StringBuilder("Storage Engine and Eviction Failed.\n");
          sb.append("Storage Engine : ").append(storageEngine);
          throw new OversizeMappingException(sb.toString());
        } else {
          evict(evictionIndex, false);
        }
      }
    }

    @Override
    protected void removed(int position) {
      super.removed(position);
      // Every removal, eviction included, lowers the shared count, which balances the increment in
      // added.
      globalSize.decrementAndGet();
    }

    @Override
    public boolean evict(int index, boolean shrink) {
      // The write lock covers the notifications and the eviction itself. This override reports
      // success whenever evictInternal returns.
      Lock l = writeLock();
      l.lock();
      try {
        evictInternal(index, shrink);
        return true;
      } finally {
        l.unlock();
      }
    }

    /**
     * Evicts the entry the clock picks and returns it, or returns null when getEvictionIndex finds
     * no candidate.
     */
    public Element evict() {
      Lock l = writeLock();
      l.lock();
      try {
        int index = getEvictionIndex();
        if (index < 0) {
          return null;
        }
        return evictInternal(index, false);
      } finally {
        l.unlock();
      }
    }

    private Element evictInternal(int index, boolean shrink) {
      try {
        Element e = getAtTableOffset(index);
        // The ordered-removal notification is always sent. Expiry or eviction events go out only
        // when cache event listeners exist, and isExpired chooses which one.
        evictionListener.notifyElementRemovedOrdered(e);
        if (evictionListener.hasCacheEventListeners()) {
          if (e.isExpired()) {
            evictionListener.notifyElementExpiry(e, false);
          } else {
            evictionListener.notifyElementEvicted(e, false);
          }
        }
        return e;
      } finally {
        // The eviction runs in the finally block, so the entry is evicted and recorded as SUCCESS
        // even if a listener throws.
        evictionObserver.begin();
        super.evict(index, shrink);
        evictionObserver.end(CacheOperationOutcomes.EvictionOutcome.SUCCESS);
      }
    }

    public boolean remove(Object key, Element value, ElementValueComparator comparator) {
      Lock l = writeLock();
      l.lock();
      try {
        // A null key throws, while a null expected value simply reports no removal.
        if (key == null) {
          throw new NullPointerException();
        } else if (value == null) {
          return false;
        }

        // existing is null when the key is absent; the comparator decides whether that matches
        // value.
        Element existing = super.get(key);

        if (!comparator.equals(value, existing)) {
          return false;
        }
        // This calls the overridden remove, so the ordered removal notification fires.
        remove(key);
        return true;
      } finally {
        l.unlock();
      }
    }

    public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
      Lock l = writeLock();
      l.lock();
      try {
        // Unlike remove, this has no null checks; the comparator alone decides whether oldValue
        // matches what is stored.
        Element existing = get(key);
        if (!comparator.equals(oldValue, existing)) {
          return false;
        }
        put(key, newValue);
        return true;
      } finally {
        l.unlock();
      }
    }

    @Override
    public Element put(Serializable key, Element value, int metadata) {
      final Lock lock = this.writeLock();
      lock.lock();
      try {
        Element oldElement = super.put(key, value, metadata);
        // When a put replaces an entry, listeners hear of the old element's removal before the new
        // put.
        if (oldElement != null) {
          evictionListener.notifyElementRemovedOrdered(oldElement);
        }
        evictionListener.notifyElementPutOrdered(value);
        return oldElement;
      } finally {
        lock.unlock();
      }
    }


    @Override
    public Element remove(Object key) {
      final Lock lock = this.writeLock();
      lock.lock();
      try {
        Element oldElement = super.remove(key);
        // Listeners are notified only when the key was present.
        if (oldElement != null) {
          evictionListener.notifyElementRemovedOrdered(oldElement);
        }
        return oldElement;
      } finally {
        lock.unlock();
      }
    }

  }

}
