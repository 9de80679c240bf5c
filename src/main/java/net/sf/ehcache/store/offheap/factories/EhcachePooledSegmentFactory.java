package net.sf.ehcache.store.offheap.factories;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;

import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory.NotifyingEhcacheSegment;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;

import org.quarorio.statistics.observer.OperationObserver;

/**
 * Produces notifying segments over a pool's shared pages. A full segment evicts from itself while
 * its owner is alone in the pool; otherwise it throws {@link CrossPoolEvictionException} so the
 * pool chooses who gives up space. A pinned cache's segments never give up entries to the pool,
 * but have the pool's evictor free space in the others, and fail as pinned when it frees nothing.
 */
public class EhcachePooledSegmentFactory implements Factory<PinnableSegment<Serializable, Element>> {

  private final OffHeapPool pool;
  private final OffHeapPoolParticipant owner;
  private final RegisteredEventListeners evictionListener;
  private final OperationObserver<EvictionOutcome> evictionObserver;
  private final PageSource tableSource;
  private final Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory;
  private final int tableSize;
  private final boolean cachePinned;

  public EhcachePooledSegmentFactory(OffHeapPool pool, OffHeapPoolParticipant owner, RegisteredEventListeners evictionListener,
      OperationObserver<EvictionOutcome> evictionObserver, PageSource source,
      Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory, int initialTableSize, boolean cachePinned) {
    this.pool = pool;
    this.owner = owner;
    this.evictionListener = evictionListener;
    this.evictionObserver = evictionObserver;
    this.tableSource = source;
    this.storageEngineFactory = storageEngineFactory;
    this.tableSize = initialTableSize;
    this.cachePinned = cachePinned;
  }

  /**
   * If building the segment throws, the storage engine made just before it is destroyed, so a
   * failed call leaves no engine allocated.
   */
  public PinnableSegment<Serializable, Element> newInstance() {
    StorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
    try {
      return new PooledEhcacheSegment(storageEngine);
    } catch (RuntimeException e) {
      storageEngine.destroy();
      throw e;
    }
  }

  /**
   * A notifying segment that defers eviction to the pool when others share it.
   */
  class PooledEhcacheSegment extends NotifyingEhcacheSegment {

    PooledEhcacheSegment(StorageEngine<? super Serializable, ? super Element> storageEngine) {
      // Inside this class the bare name cachePinned means the inherited segment field, so the
      // factory's flag is named in full here.
      super(evictionListener, evictionObserver, tableSource, storageEngine, tableSize, EhcachePooledSegmentFactory.this.cachePinned);
    }

    @Override
    protected void storageEngineFailure(Object failure) {
      // A pinned segment passes size 0 and key hash 0 to the evictor. If it frees anything, this
      // returns normally; otherwise the base handling raises the pinned OutOfMemoryError.
      if (cachePinned) {
        // The key hash only spares one of the requester's segments, and pinned ones give up nothing.
        if (!pool.getEvictor().freeSpace(pool.getPoolAccessors(), 0, owner, 0)) {
          super.storageEngineFailure(failure);
        }
        return;
      } else if (isAlone(pool, owner)) {
        // A negative index means this segment has nothing to evict, so even a lone owner falls
        // through to the pool exception.
        int index = getEvictionIndex();
        if (index >= 0) {
          evict(index, false);
          return;
        }
      }
      // Reached when another participant shares the pool, or when a lone owner has no eviction
      // index.
      throw new CrossPoolEvictionException("Off-heap pool full: " + storageEngine);
    }

    @Override
    public boolean shrink() {
      // The short-circuit means a pinned segment never calls the base shrink and always reports
      // false.
      return !cachePinned && super.shrink();
    }
  }

  /**
   * Whether {@code owner} is the only participant registered with {@code pool}.
   */
  public static boolean isAlone(OffHeapPool pool, OffHeapPoolParticipant owner) {
    // An empty pool also counts as alone. The owner appearing more than once does not change the
    // answer.
    for (OffHeapPoolParticipant p : pool.getPoolAccessors()) {
      if (p != owner) {
        return false;
      }
    }
    return true;
  }
}
