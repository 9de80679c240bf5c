package net.sf.ehcache;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.util.WeakIdentityHashMap;

import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.store.CacheStore;
import net.sf.ehcache.store.CopyingCacheStore;
import net.sf.ehcache.store.ElementIdAssigningStore;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.heap.RestartableHeapStore;
import net.sf.ehcache.store.offheap.OffHeapStoreFactory;
import net.sf.ehcache.store.offheap.configuration.HeuristicPoolConfiguration;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStoreFactory;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolImpl;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.store.restartability.RestartableSoftLockManager;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.SoftLockManagerImpl;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.transaction.TransactionIDFactoryImpl;
import net.sf.ehcache.util.AtomicLongSequence;
import net.sf.ehcache.util.EnterpriseUpdateChecker;
import net.sf.ehcache.util.LongSequence;
import net.sf.ehcache.util.UpdateChecker;
import net.sf.ehcache.writer.writebehind.RestartableWriteBehindQueueManager;
import net.sf.ehcache.writer.writebehind.WriteBehind;

import org.quarorio.ehcachedx.util.Vm;
import org.quarorio.license.LicenseException;
import org.quarorio.license.ehcache.LicenseManager;

public class EnterpriseFeaturesManager implements FeaturesManager {

  /**
   * Keys are compared by identity and held weakly, so a pool goes away with its cache manager and
   * two equal managers never share a pool.
   */
  private static final WeakIdentityHashMap<CacheManager, OffHeapPool> OFFHEAP_POOLS = new WeakIdentityHashMap<CacheManager, OffHeapPool>();

  private final EhcacheRestartability restartability;
  private final CacheManager cacheManager;
  private final PageSource pageSource;
  private volatile LuceneIndexedSearchManager luceneIndexedSearchManager;

  public EnterpriseFeaturesManager(CacheManager cacheManager) {
    LicenseManager.assertLicenseValid();
    this.cacheManager = cacheManager;
    this.restartability = new EhcacheRestartability(cacheManager);

    // Off-heap search indexing is opt-in through a JVM system property; when it is off, pageSource
    // stays null and the search manager is built without off-heap pages.
    if (Boolean.getBoolean("net.sf.ehcache.search.useOffheapIndex")) {
      // The index draws its pages from the cache manager's shared pool, so a manager-level
      // off-heap size is required before that pool can exist.
      if (!cacheManager.getConfiguration().isMaxBytesLocalOffHeapSet()) {
        throw new InvalidConfigurationException("To use offheap search index you must configure a cacheManager level maxBytesLocalOffHeap");
      }
      pageSource = getOrCreateCacheManagerOffHeapPool(cacheManager).getPageSource();
    } else {
      pageSource = null;
    }
  }

  private OffHeapPool getOrCreateCacheManagerOffHeapPool(CacheManager cacheManager) {
    // The pool map is static and shared across managers, so lookup and creation are done under one
    // lock so that a manager never gets two pools.
    synchronized (OFFHEAP_POOLS) {
      OffHeapPool pool = OFFHEAP_POOLS.get(cacheManager);

      if (pool == null) {
        HeuristicPoolConfiguration config = getPoolConfig(cacheManager);
        long maximumSize = config.getMaximumSize();
        // Usage is verified before the pool is built and committed only after it is registered, so
        // a license failure leaves no pool and no recorded usage.
        LicenseManager.verifyOffHeapUsage(cacheManager, null, maximumSize);
        OFFHEAP_POOLS.put(cacheManager, pool = new OffHeapPoolImpl(config));
        LicenseManager.commitOffHeapUsage(cacheManager, null, maximumSize);
      }
      return pool;
    }
  }

  @Override
  synchronized public void startup() {
    restartability.startup();
    if (luceneIndexedSearchManager != null) {
      luceneIndexedSearchManager.recoveryComplete();
    }
  }

  @Override
  synchronized public void dispose() {
    restartability.shutdown();
    if (luceneIndexedSearchManager != null) {
      luceneIndexedSearchManager.shutdown();
    }
  }

  @Override
  synchronized public Store createStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
    CacheConfiguration cacheConfig = cache.getCacheConfiguration();

    // A size of zero means no off-heap usage is committed for this cache.
    long offHeapSize = 0;
    if (cacheConfig.isOverflowToOffHeap()) {
      offHeapSize = getOffHeapSize(cache.getCacheConfiguration(), cache.getCacheManager().getConfiguration().getMaxBytesLocalOffHeap());
      try {
        // License usage is checked before the store is built so an over-limit cache fails with no
        // store created; it is committed only once the store exists.
        LicenseManager.verifyOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
      } catch (LicenseException e) {
        throw new CacheException(e.getMessage());
      }
    }

    // A percentage-sized cache may resolve to zero bytes here, and in that case nothing is
    // committed.
    Store store = basicCreateStore(cache, onHeapPool, onDiskPool);

    if (offHeapSize > 0) {
      LicenseManager.commitOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
    }

    if (cache.isSearchable()) {
      LongSequence idSequence;
      // Restartable caches take their element id sequence from restartability so ids stay unique
      // across restarts; other caches start a fresh in-memory sequence.
      if (cacheConfig.getPersistenceConfiguration() != null
          && cacheConfig.getPersistenceConfiguration().getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
        idSequence = restartability.getElementIdSequence(cache.getName());
      } else {
        idSequence = new AtomicLongSequence();
      }

      // Only searchable caches are wrapped so that every element gets an id.
      store = new ElementIdAssigningStore(store, idSequence);
    }

    return store;
  }

  private Store basicCreateStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
    CacheConfiguration config = cache.getCacheConfiguration();
    PersistenceConfiguration persistence = config.getPersistenceConfiguration();
    // With no persistence element set, a disk-persistent flag means the configuration is
    // inconsistent and should have been rejected earlier.
    if (persistence == null) {
      if (isDiskPersistent(config)) {
        throw new AssertionError("Configuration is inconsistent");
      } else {
        return createNonPersistentStore(cache, onHeapPool, onDiskPool);
      }
    } else {
      switch (persistence.getStrategy()) {
        case NONE:
          return createNonPersistentStore(cache, onHeapPool, onDiskPool);

        case LOCALTEMPSWAP:
          if (isDiskPersistent(config)) {
            return createPersistentStore(cache, onHeapPool, onDiskPool);
          } else {
            return createNonPersistentStore(cache, onHeapPool, onDiskPool);
          }

        case LOCALRESTARTABLE:
          boolean synchronousWrites = persistence.getSynchronousWrites();
          return createRestartableStore(cache, onHeapPool, onDiskPool, synchronousWrites);

        case DISTRIBUTED:
          throw new InvalidConfigurationException("Cannot use \"distributed\" persistence in an unclustered cache.");

        default:
          throw new AssertionError("this should be unreachable code");
      }
    }
  }

  /**
   * A percentage is applied to the manager-level size, rounding down; for example 25% of 1000
   * bytes gives 250, and 1% of 50 bytes gives 0.
   */
  private static long getOffHeapSize(CacheConfiguration cacheConfig, long maxOffHeapAvailableUser) {
    if (cacheConfig.isMaxBytesLocalOffHeapPercentageSet()) {
      return (maxOffHeapAvailableUser * cacheConfig.getMaxBytesLocalOffHeapPercentage())/100L;
    } else {
      return cacheConfig.getMaxBytesLocalOffHeap();
    }
  }

  private LuceneIndexedSearchManager getOrCreateSearchManager(Cache cache) {
    // Non-searchable caches get a null search manager, which the store factories receive as-is.
    if (!cache.isSearchable()) {
      return null;
    }
    // The search manager is created lazily and shared by every searchable cache of this manager;
    // callers hold the instance lock through createStore.
    if (luceneIndexedSearchManager == null) {
      luceneIndexedSearchManager = new LuceneIndexedSearchManager(cacheManager.getDiskStorePathManager(), pageSource);
      luceneIndexedSearchManager.startup();
    }
    return luceneIndexedSearchManager;
  }

  private Store createNonPersistentStore(
      Cache cache,
      Pool onHeapPool,
      Pool onDiskPool) {
    CacheConfiguration config = cache.getCacheConfiguration();

    // With both disk and off-heap overflow, off-heap acts as a caching tier between heap and the
    // disk authority; with off-heap only, it becomes the authority itself.
    if (config.isOverflowToDisk()) {
      LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
      if (config.isOverflowToOffHeap()) {
        OffHeapDiskStore authority = OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager);
        return CopyingCacheStore.wrapIfCopy(
            new CacheStore(OffHeapStoreFactory.createCachingTier(cache, getOffHeapPool(cache), OnHeapCachingTier.createOnHeapCache(cache, onHeapPool)), authority, config),
            config);
      } else {
        OffHeapDiskStore authority = OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager);
        OnHeapCachingTier<Object, Element> cachingTier = OnHeapCachingTier.createOnHeapCache(cache, onHeapPool);
        return CopyingCacheStore.wrapIfCopy(new CacheStore(cachingTier, authority, config), config);
      }
    } else {

      if (config.isOverflowToOffHeap()) {
        LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
        return CopyingCacheStore.wrapIfCopy(
            new CacheStore(OnHeapCachingTier.createOnHeapCache(cache, onHeapPool), OffHeapStoreFactory.createAuthority(cache, getOffHeapPool(cache), searchManager)),
            config);
      } else {
        return MemoryStore.create(cache, onHeapPool);
      }
    }
  }

  private Store createPersistentStore(
      Cache cache,
      Pool onHeapPool,
      Pool onDiskPool) {
    CacheConfiguration config = cache.getCacheConfiguration();

    LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
    if (config.isOverflowToOffHeap()) {
      OffHeapPersistentDiskStore authority = OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager);
      return CopyingCacheStore.wrapIfCopy(
          new CacheStore(OffHeapStoreFactory.createCachingTier(cache, getOffHeapPool(cache), OnHeapCachingTier.createOnHeapCache(cache, onHeapPool)), authority, config),
          config);
    } else {
      OffHeapPersistentDiskStore authority = OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager);
      OnHeapCachingTier<Object, Element> cachingTier = OnHeapCachingTier.createOnHeapCache(cache, onHeapPool);
      return CopyingCacheStore.wrapIfCopy(new CacheStore(cachingTier, authority, config), config);
    }
  }

  private Store createRestartableStore(
      Cache cache,
      Pool onHeapPool,
      Pool onDiskPool,
      boolean synchronousWrites) {
    CacheConfiguration config = cache.getCacheConfiguration();

    if (!CacheConfiguration.TransactionalMode.OFF.equals(config.getTransactionalMode())) {
      // A transaction id factory already bootstrapped as non-persistent cannot hold restartable
      // transactions; a null result is allowed through.
      Boolean persistentTxns = cache.getCacheManager().getOrCreateTransactionIDFactory().isPersistent();
      if (Boolean.FALSE.equals(persistentTxns)) {
        throw new InvalidConfigurationException("Transactions system is already bootstrapped as non-persistent - cannot add a restartable cache");
      }
    }

    // Restartable caches are not expected to also overflow to disk by this point.
    if (config.isOverflowToDisk()) {
      throw new AssertionError();
    } else {
      if (config.isOverflowToOffHeap()) {
        LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
        return CopyingCacheStore.wrapIfCopy(
            new CacheStore(
                OnHeapCachingTier.createOnHeapCache(cache, onHeapPool),
                OffHeapStoreFactory.createRestartableAuthority(restartability, cache, getOffHeapPool(cache), searchManager, synchronousWrites)),
            config);
      } else {
        return RestartableHeapStore.create(restartability, synchronousWrites, cache, onHeapPool);
      }
    }
  }

  /**
   * The usable off-heap limit is the smaller of the JVM direct-memory limit and the licensed
   * total.
   */
  public static long getMaxBytesAllocatable() {
    long maxDirectMemory = Vm.maxDirectMemory();
    long maxDirectMemoryEhcache = LicenseManager.getEhcacheOffHeapTotalSizeLimit();
    return Math.min(maxDirectMemory, maxDirectMemoryEhcache);
  }

  // Caches with their own offheap size get no shared pool; the others share the cache manager's pool.
  private OffHeapPool getOffHeapPool(Cache cache) {
    if (cache.getCacheConfiguration().getMaxBytesLocalOffHeap() > 0) {
      return null;
    } else {
      return getOrCreateCacheManagerOffHeapPool(cache.getCacheManager());
    }
  }

  private HeuristicPoolConfiguration getPoolConfig(CacheManager cacheManager) {
    return new HeuristicPoolConfiguration(cacheManager.getName(), calculateCacheManagerFreeMaxBytesLocalOffHeap(cacheManager), calculateCacheCountSharingCacheManagerOffHeapPool(cacheManager));
  }

  /**
   * Whatever the caches reserve for themselves, by bytes or by percentage, is subtracted from the
   * manager total; for example 1000 with caches of 200 and 10% gives 700 free.
   */
  private static long calculateCacheManagerFreeMaxBytesLocalOffHeap(CacheManager cacheManager) {
    Map<String, CacheConfiguration> cacheConfigurations = cacheManager.getConfiguration().getCacheConfigurations();
    long cacheSpecificUsage = 0;
    for (CacheConfiguration cacheConfig : cacheConfigurations.values()) {
      cacheSpecificUsage += getOffHeapSize(cacheConfig, cacheManager.getConfiguration().getMaxBytesLocalOffHeap());
    }
    return cacheManager.getConfiguration().getMaxBytesLocalOffHeap() - cacheSpecificUsage;
  }

  /**
   * Caches set by percentage with no byte size are skipped; every other configured cache is
   * counted as sharing the pool.
   */
  private static int calculateCacheCountSharingCacheManagerOffHeapPool(CacheManager cacheManager) {
    Map<String, CacheConfiguration> cacheConfigurations = cacheManager.getConfiguration().getCacheConfigurations();
    Iterator<Map.Entry<String, CacheConfiguration>> iterator = cacheConfigurations.entrySet().iterator();

    int count = 0;
    while (iterator.hasNext()) {
      Map.Entry<String, CacheConfiguration> entry = iterator.next();
      if (entry.getValue().getMaxBytesLocalOffHeapPercentage() != null && entry.getValue().getMaxBytesLocalOffHeap() <= 0) {
        continue;
      }
      count++;
    }
    return count;
  }

  private static boolean isDiskPersistent(CacheConfiguration cacheConfig) {
    return cacheConfig.isDiskPersistent();
  }

  @Override
  public WriteBehind createWriteBehind(Cache cache) {
    return new RestartableWriteBehindQueueManager(cache.getCacheConfiguration(), restartability);
  }

  @Override
  public TransactionIDFactory createTransactionIDFactory() {
    // A restartable transaction id factory is used only if restartability has bootstrapped;
    // otherwise ids are kept in memory only.
    return (restartability.bootstrapped() ? restartability.getTransactionIDFactory() : new TransactionIDFactoryImpl());
  }

  @Override
  public SoftLockManager createSoftLockManager(Ehcache cache, SoftLockFactory lockFactory) {
    PersistenceConfiguration persistence = cache.getCacheConfiguration().getPersistenceConfiguration();
    // Soft locks survive restarts only for restartable caches, matching how their stores persist.
    if (persistence != null && persistence.getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
      return new RestartableSoftLockManager(cache.getName(), lockFactory, restartability);
    } else {
      return new SoftLockManagerImpl(cache.getName(), lockFactory);
    }
  }

  @Override
  public UpdateChecker createUpdateChecker() {
    return new EnterpriseUpdateChecker(cacheManager);
  }
}
