/*
 * Each call builds one segment from a fresh storage engine, the shared table page source, the
 * shared eviction listener and the fixed table size. When the engine cannot take a write, the
 * segment's failure hook asks the pool whether its participant is alone. If so, it evicts its next
 * clock victim itself; if not, or if it has no victim, it throws. If building the segment fails,
 * the new engine is destroyed before the exception goes on.
 */
package net.sf.ehcache.store.offheap.cachingtier;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.eviction.EvictionListeningReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;

import net.sf.ehcache.Element;
import net.sf.ehcache.store.offheap.factories.EhcachePooledSegmentFactory;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;

/**
 * Produces caching tier segments over a pool's shared pages. Evictions go to the tier's eviction
 * listener. A full segment evicts from itself while its tier is alone in the pool; otherwise it
 * throws {@link CrossPoolEvictionException} so the pool chooses who gives up space.
 */
public class CachingTierPooledSegmentFactory implements Factory<Segment<Serializable, Element>> {

  /**
   * Every segment built here takes its hash table pages from this one source.
   */
  private final PageSource tableSource;
  private final Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory;
  /**
   * The same listener is handed to every segment, so all evictions reach one subscriber list.
   */
  private final CachingTierEvictionListener<Serializable, Element> evictionListener;
  private final int tableSize;
  private final OffHeapPoolParticipant participant;
  private final OffHeapPool pool;

  public CachingTierPooledSegmentFactory(PageSource tableSource, Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory,
      CachingTierEvictionListener<Serializable, Element> evictionListener, int tableSize, OffHeapPoolParticipant participant, OffHeapPool pool) {
    this.tableSource = tableSource;
    this.storageEngineFactory = storageEngineFactory;
    this.evictionListener = evictionListener;
    this.tableSize = tableSize;
    this.participant = participant;
    this.pool = pool;
  }

  @Override
  public Segment<Serializable, Element> newInstance() {
    // Each segment gets its own engine; engines are never shared between segments.
    StorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
    try {
      return new EvictionListeningReadWriteLockedOffHeapClockCache<Serializable, Element>(evictionListener, tableSource, storageEngine, tableSize) {
        @Override
        protected void storageEngineFailure(Object failure) {
          if (EhcachePooledSegmentFactory.isAlone(pool, participant)) {
            // A negative index means the segment has nothing to evict, and control falls through
            // to the throw.
            int index = getEvictionIndex();
            if (index >= 0) {
              evict(index, false);
              return;
            }
          }
          throw new CrossPoolEvictionException("Off-heap pool full: " + storageEngine);
        }
      };
    } catch (RuntimeException e) {
      // The engine does not yet belong to any segment, so it is destroyed here and the exception
      // rethrown.
      storageEngine.destroy();
      throw e;
    }
  }
}
