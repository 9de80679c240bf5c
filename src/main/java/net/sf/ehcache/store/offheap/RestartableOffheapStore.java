package net.sf.ehcache.store.offheap;

import com.symelia.frs.TransactionException;

import java.util.function.Supplier;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.store.restartability.CacheStoreTransactions;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * An off-heap store whose map logs to the cache store (see
 * {@link OffHeapStoreFactory#createRestartableAuthority}). Each write, with the evictions and
 * writer call it brings, is logged as one transaction; removing all entries is logged as the
 * deletion of the cache's entries, since clearing the map logs nothing by itself.
 */
public class RestartableOffheapStore extends OffHeapStore {

  private final boolean synchronousWrites;
  private final EhcacheRestartability restartability;
  private final String cacheName;

  public RestartableOffheapStore(BackingMapFactory<EhcacheConcurrentOffHeapClockCache, OffHeapStore> factory, Cache cache, OffHeapPool pool,
      LuceneIndexedSearchManager searchManager, boolean synchronousWrites, EhcacheRestartability restartability) {
    super(factory, cache, pool, searchManager);
    this.synchronousWrites = synchronousWrites;
    this.restartability = restartability;
    this.cacheName = cache.getName();
  }

  @Override
  public boolean put(Element element) throws CacheException {
    return logged(() -> super.put(element));
  }

  @Override
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
    return logged(() -> super.putWithWriter(element, writerManager));
  }

  @Override
  public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
    return logged(() -> super.removeWithWriter(key, writerManager));
  }

  @Override
  public void removeAll() throws CacheException {
    // The deletion is committed before the map is cleared, so if the commit throws, the entries
    // stay in memory and nothing is cleared.
    CacheStoreTransactions.commit(restartability.getCacheStore().beginTransaction(synchronousWrites)
        .delete(EhcacheRestartability.getCacheIdentifier(cacheName)));
    super.removeAll();
  }

  /**
   * Runs the write inside one cache store transaction.
   */
  private <T> T logged(Supplier<T> write) {
    // This is begun outside the try, so a failing begin skips the commit.
    restartability.beginCacheStoreTransaction(synchronousWrites);
    try {
      return write.get();
    } finally {
      // The commit runs even when the write throws. A commit failure then replaces the write's own
      // exception.
      try {
        restartability.commitCacheStoreTransaction();
      } catch (TransactionException e) {
        // Commit failures reach callers only as CacheException.
        throw new CacheException(e);
      }
    }
  }
}
