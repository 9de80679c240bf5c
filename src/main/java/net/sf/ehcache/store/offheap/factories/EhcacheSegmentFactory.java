/*
 * Creates off-heap cache segments that report puts, removals and evictions to Ehcache event
 * listeners and an eviction observer. Each newInstance call builds a fresh storage engine and
 * wraps it in a NotifyingEhcacheSegment. Every segment from one factory shares the same listeners,
 * observer, page source, initial table size and pinned flag. When a segment is pinned, eviction
 * and storage-engine failure end in an OutOfMemoryError instead of freeing space, and fill stores
 * through put.
 */
package net.sf.ehcache.store.offheap.factories;

import com.symelia.offheapstore.ReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;

import org.quarorio.statistics.observer.OperationObserver;

public class EhcacheSegmentFactory implements Factory<PinnableSegment<Serializable, Element>> {
  private final RegisteredEventListeners                               evictionListener;
  private final OperationObserver<EvictionOutcome> evictionObserver;
  private final Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory;
  /**
   * Page source passed unchanged to every segment this factory builds.
   */
  private final PageSource                                                       tableSource;
  private final int                                                              tableSize;
  /**
   * Read only in newInstance, so it sets the pinned mode of each segment built afterwards.
   */
  private volatile boolean cachePinned;

  public EhcacheSegmentFactory(RegisteredEventListeners evictionListener,
      OperationObserver<EvictionOutcome> evictionObserver, PageSource source, Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory,
      int initialTableSize, boolean cachePinned) {
    this.evictionListener = evictionListener;
    this.evictionObserver = evictionObserver;
    this.storageEngineFactory = storageEngineFactory;
    this.tableSource = source;
    this.tableSize = initialTableSize;
    this.cachePinned = cachePinned;
  }

  public PinnableSegment<Serializable, Element> newInstance() {
    // A new engine is created per segment, so no two segments built here share storage.
    StorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
    try {
      return new NotifyingEhcacheSegment(evictionListener, evictionObserver, tableSource, storageEngine, tableSize, cachePinned);
    } catch (RuntimeException t) {
      // If the segment constructor throws, the engine has no owner yet, so it is destroyed here
      // before rethrowing.
      storageEngine.destroy();
      throw t;
    }
  }

  /**
   * Adds pinned-mode behaviour and comparator-based conditional remove and replace on top of the
   * read-write-locked clock cache.
   */
  public abstract static class EhcacheSegment extends ReadWriteLockedOffHeapClockCache<Serializable, Element> {
    protected volatile boolean cachePinned;
    /**
     * Only stored and returned here; nothing else in this class reads it.
     */
    private volatile Lock      masterLock;

    EhcacheSegment(PageSource source, StorageEngine<? super Serializable, ? super Element> storageEngine,
                   int tableSize, boolean cachePinned) {
      super(source, true, storageEngine, tableSize);
      this.cachePinned = cachePinned;
    }

    public Lock getMasterLock() {
      return masterLock;
    }

    /**
     * Pinned segments may not evict to make room, so a storage failure becomes an OutOfMemoryError
     * whose message includes the storage engine. Unpinned segments use the inherited handling.
     */
    @Override
    protected void storageEngineFailure(Object failure) {
      if (cachePinned) {
        StringBuilder sb = new StringBuilder("Storage Engine and Eviction Failed.\n");
        sb.append("Cache pinned : ").append(cachePinned).append("\n");
        sb.append("Storage Engine : ").append(storageEngine);
        throw new OutOfMemoryError(sb.toString());
      } else {
        super.storageEngineFailure(failure);
      }
    }

    @Override
    public Element fill(Serializable key, Element value) {
      // Pinned segments store through put instead of the inherited fill.
      if (cachePinned) {
        return put(key, value);
      } else {
        return super.fill(key, value);
      }
    }

    @Override
    public boolean evict(int index, boolean shrink) {
      if (cachePinned) {
        throw new OutOfMemoryError("cannot evict pinned cache");
      } else {
        return super.evict(index, shrink);
      }
    }

    public boolean remove(Object key, Element value, ElementValueComparator comparator) {
      Lock l = writeLock();
      l.lock();
      try {
        // A null key is rejected, but a null expected value returns false without looking up the
        // key.
        if (key == null) {
          throw new NullPointerException();
        } else if (value == null) {
          return false;
        }

        Element existing = super.get(key);

        // The comparator decides the match. If the key is absent it receives null as the existing
        // value.
        if (!comparator.equals(value, existing)) {
          return false;
        }

        // Dispatches to the subclass override when the segment is a NotifyingEhcacheSegment, so a
        // conditional removal is still reported to listeners.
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
        Element existing = get(key);

        // No null checks here: null arguments go straight to the comparator and to get.
        if (!comparator.equals(oldValue, existing)) {
          return false;
        }

        put(key, newValue);
        return true;
      } finally {
        l.unlock();
      }
    }

    public void registerMasterLock(Lock master) {
      this.masterLock = master;
    }
  }

  public static class
    NotifyingEhcacheSegment extends EhcacheSegment {
    private final RegisteredEventListeners evictionListener;
    private final OperationObserver<EvictionOutcome> evictionObserver;
    
    public NotifyingEhcacheSegment(RegisteredEventListeners evictionListener, OperationObserver<EvictionOutcome> evictionObserver, PageSource source,
        StorageEngine<? super Serializable, ? super Element> storageEngine, int tableSize, boolean cachePinned) {
      super(source, storageEngine, tableSize, cachePinned);
      this.evictionListener = evictionListener;
      this.evictionObserver = evictionObserver;
    }

    @Override
    public Element put(Serializable key, Element value, int metadata) {
      // The write lock covers both the change and the ordered notifications, so listeners see
      // events in the same order as the mutations.
      Lock lock = writeLock();
      lock.lock();
      try {
        Element oldElement = super.put(key, value, metadata);
        // A replaced mapping is reported as a removal of the old element before the put of the new
        // one.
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
      Lock lock = writeLock();
      lock.lock();
      try {
        Element oldElement = super.remove(key);

        if (oldElement != null) {
          evictionListener.notifyElementRemovedOrdered(oldElement);
        }
        
        return oldElement;
      } finally {
        lock.unlock();
      }
    }

    @Override
    public boolean evict(int index, boolean shrink) {
      // Checked before taking the lock, so a pinned segment fails without locking.
      if (cachePinned) {
        throw new OutOfMemoryError("cannot evict pinned cache");
      }
      Lock lock = writeLock();
      lock.lock();
      Element e;
      boolean evicted;
      try {
        // The element is read under the write lock before eviction, because once the slot is
        // cleared it can no longer be fetched for the listener calls.
        e = getAtTableOffset(index);
        evicted = super.evict(index, shrink);
        if (evicted) {
          evictionListener.notifyElementRemovedOrdered(e);
        }
      } finally {
        lock.unlock();
      }

      // These notifications and the observer updates run after the lock is released. An expired
      // element is reported as an expiry and not counted by the observer. A live one is reported
      // as evicted and counted as SUCCESS.
      if (evicted) {
        if (evictionListener.hasCacheEventListeners()) {
          if (e.isExpired()) {
            evictionListener.notifyElementExpiry(e, false);
          } else {
            evictionListener.notifyElementEvicted(e, false);
            if (evictionObserver != null) {
            evictionObserver.begin();
            evictionObserver.end(EvictionOutcome.SUCCESS);
            }
          }
        } else {
          // With no cache event listeners, every successful eviction is counted, expired or not.
          if (evictionObserver != null) {
          evictionObserver.begin();
          evictionObserver.end(EvictionOutcome.SUCCESS);
          }
        }
      }

      return evicted;
    }
  }
}
