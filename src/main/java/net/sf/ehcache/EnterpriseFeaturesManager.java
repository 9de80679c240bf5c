/*
 * Checks the license when built, then builds each cache's Store by picking a tier layout from the
 * cache's persistence strategy and overflow flags. createStore verifies the cache's off-heap size
 * with the license manager before building and commits that usage only after the store is built.
 * Searchable caches get an element-id-assigning wrapper, and their disk or off-heap tiers share
 * one lazily created Lucene search manager. A cache-manager-wide off-heap pool is also created
 * lazily and split among caches without their own size. One restartability instance is shared by
 * restartable stores, element id sequences, write-behind queues, transaction ID factories and soft
 * lock managers; startup and dispose drive its lifecycle.
 */
package net.sf.ehcache;

import com.symelia.offheapstore.paging.PageSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.ConfigurationHelper;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.TerracottaClientConfiguration;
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

/**
 * After construction the lazy pool and search manager are only reached from inside synchronized
 * createStore, so their null checks then run under this object's lock.
 */
public class EnterpriseFeaturesManager implements FeaturesManager {

    /**
     * Shared by every restartable component this class hands out; started in startup and shut down
     * in dispose.
     */
    private final EhcacheRestartability restartability;
    private final CacheManager cacheManager;
    /**
     * Non-null only when the offheap-index system property is set, and then taken from the
     * cache-manager pool; handed to the search manager, which otherwise receives null.
     */
    private final PageSource pageSource;


    /**
     * Created on the first store built for a searchable cache that has a disk or off-heap tier,
     * then reused by every later one.
     */
    private volatile LuceneIndexedSearchManager luceneIndexedSearchManager;
    /**
     * Created at most once, either eagerly by the constructor or on first use by a cache without
     * its own off-heap size.
     */
    private volatile OffHeapPool offheapPool;

    /**
     * The license is asserted before any field is assigned.
     */
    public EnterpriseFeaturesManager(CacheManager manager) {
        LicenseManager.assertLicenseValid();
        this.cacheManager = manager;

        // verify if wan replication feature can be used
        TerracottaClientConfiguration terracottaClientCfg = cacheManager.getConfiguration()
              .getTerracottaConfiguration();
        // WAN replication is only verified when the cache manager has a Terracotta configuration.
        if (terracottaClientCfg != null) {
          LicenseManager.verifyWanReplication(terracottaClientCfg);
        }

        this.restartability = new EhcacheRestartability(manager);
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        if (Boolean.getBoolean("net.sf.ehcache.search.useOffheapIndex")) {
            // The off-heap index pages come from the cache-manager pool, so a cache-manager-level
            // maxBytesLocalOffHeap is required, and the pool is created here rather than lazily.
            if (manager.getConfiguration().isMaxBytesLocalOffHeapSet()) {
                this.pageSource = this.getOrCreateCacheManagerOffHeapPool().getPageSource();
            } else {
                throw new InvalidConfigurationException("To use offheap search index you must configure a cacheManager level maxBytesLocalOffHeap");
            }
        } else {
            this.pageSource = null;
        }
    }

    /**
     * The pool size is verified with the license manager before the pool is built and committed
     * only afterwards, passing null where createStore passes a cache name.
     */
    private OffHeapPool getOrCreateCacheManagerOffHeapPool() {
      if (offheapPool == null) {
        HeuristicPoolConfiguration poolConfig = this.getPoolConfig(this.cacheManager);
        // This is the cache manager's off-heap budget left after subtracting what individual
        // caches claim for themselves.
        long size = poolConfig.getMaximumSize();
        LicenseManager.verifyOffHeapUsage(cacheManager, null, size);
        offheapPool = new OffHeapPoolImpl(poolConfig);
        LicenseManager.commitOffHeapUsage(cacheManager, null, size);
      }

      return offheapPool;
    }

    /**
     * Restartability starts first; only then is an existing search manager told that recovery is
     * complete.
     */
    @Override
    public synchronized void startup() {
        restartability.startup();

        if (luceneIndexedSearchManager != null) {
            luceneIndexedSearchManager.recoveryComplete();
        }
    }

    @Override
    public synchronized void dispose() {
        // Restartability is shut down before the search manager, in the order startup uses.
        restartability.shutdown();

        // The search manager is null when no searchable cache has built a store with a disk or
        // off-heap tier.
        if (luceneIndexedSearchManager != null) {
            luceneIndexedSearchManager.shutdown();
        }
    }

    /**
     * A LicenseException from the off-heap check is rethrown as a CacheException carrying only its
     * message. If basicCreateStore throws, nothing is committed. For searchable caches the store
     * is wrapped last, so the element-id wrapper sits outermost.
     */
    @Override
    public synchronized Store createStore(final Cache cache, final Pool onHeapPool, final Pool onDiskPool) {
        CacheConfiguration cacheConfig = cache.getCacheConfiguration();

        long offHeapSize = 0;
        if (cacheConfig.isOverflowToOffHeap()) {
            // For example, a cache set to 25% under a 1,000,000,000-byte cache manager verifies
            // 250,000,000 bytes.
            offHeapSize = getOffHeapSize(cache.getCacheConfiguration(), cache.getCacheManager().getConfiguration().getMaxBytesLocalOffHeap());
            try {
                LicenseManager.verifyOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
            } catch (LicenseException e) {
                throw new CacheException(e.getMessage());
            }
        }

        Store store = basicCreateStore(cache, onHeapPool, onDiskPool);

        // Verification runs for every off-heap cache, but a zero size is never committed.
        if (offHeapSize > 0) {
            LicenseManager.commitOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
        }

        if (cache.isSearchable()) {
            LongSequence sequence;
            // Restartable caches take their element id sequence from restartability under the
            // cache name; all other searchable caches get a new in-memory AtomicLongSequence.
            if (cacheConfig.getPersistenceConfiguration() != null && cacheConfig.getPersistenceConfiguration()
                    .getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
                sequence = restartability.getElementIdSequence(cache.getName());
            } else {
                sequence = new AtomicLongSequence();
            }
            store = new ElementIdAssigningStore(store, sequence);
        }

        return store;
    }

    /**
     * With no persistence configuration a disk-persistent cache is inconsistent; otherwise the
     * strategy decides. LOCALTEMPSWAP only gives a persistent disk store when the cache is also
     * disk-persistent, and LOCALRESTARTABLE passes on the synchronousWrites setting.
     */
    private Store basicCreateStore(final Cache cache, final Pool onHeapPool, final Pool onDiskPool) {
        CacheConfiguration config = cache.getCacheConfiguration();
        PersistenceConfiguration persistence = config.getPersistenceConfiguration();
        if (persistence == null) {
            if(isDiskPersistent(config)) {
              throw new AssertionError("Configuration is inconsistent");
            } else {
                return createNonPersistentStore(cache, onHeapPool, onDiskPool);
            }
        } else {
            switch (persistence.getStrategy()) {
                case NONE:
                    return createNonPersistentStore(cache, onHeapPool, onDiskPool);
                case LOCALTEMPSWAP:
                    if(isDiskPersistent(config)) {
                        return createPersistentStore(cache, onHeapPool, onDiskPool);
                    } else {
                        return createNonPersistentStore(cache, onHeapPool, onDiskPool);
                    }
                case LOCALRESTARTABLE:
                    return createRestartableStore(cache, onHeapPool, onDiskPool, persistence.getSynchronousWrites());
                case DISTRIBUTED:
                    throw new InvalidConfigurationException("Cannot use \"distributed\" persistence in an unclustered cache.");
                default:
                    throw new AssertionError("this should be unreachable code");
            }
        }
    }

    /**
     * A percentage takes precedence over an absolute size, and integer division truncates: 10% of
     * 1,000,003 bytes is 10,000,030 / 100 = 100,000.
     */
    private static long getOffHeapSize(CacheConfiguration cacheConfig, long cacheManagerOffHeapBytes) {
        if (cacheConfig.isMaxBytesLocalOffHeapPercentageSet()) {
            return (cacheManagerOffHeapBytes * cacheConfig.getMaxBytesLocalOffHeapPercentage().intValue()) / 100;
        } else {
            return cacheConfig.getMaxBytesLocalOffHeap();
        }
    }

    /**
     * Non-searchable caches get null. The first searchable cache creates and starts the shared
     * manager, and every call registers the calling cache's attribute schema under its name, so
     * each searchable cache is registered even when the manager already exists.
     */
    private LuceneIndexedSearchManager getOrCreateSearchManager(Cache cache) {
        if (!cache.isSearchable()) {
            return null;
        }

        if (luceneIndexedSearchManager == null) {
            this.luceneIndexedSearchManager = new LuceneIndexedSearchManager(this.cacheManager.getDiskStorePathManager(), pageSource);
            this.luceneIndexedSearchManager.startup();
        }
        this.luceneIndexedSearchManager.initAttributeTypeSchema(cache.getName(), getSearchSchema(cache.getCacheConfiguration().getSearchAttributes()));
        return luceneIndexedSearchManager;
    }

    /**
     * Attributes whose type resolves to null are left out, an empty attribute map gives an empty
     * schema, and the returned map cannot be modified.
     */
    private Map<String, Class<?>> getSearchSchema(Map<String, SearchAttribute> attributes) {
        Map<String, Class<?>> schema = new HashMap<String, Class<?>>();
        for (Map.Entry<String, SearchAttribute> sa : attributes.entrySet()) {
            String attrName = sa.getKey();
            Class<?> attrType = ConfigurationHelper.getSearchAttributeType(sa.getValue(), this.cacheManager.getConfiguration().getClassLoader());
            if (attrType == null) {
              continue; 
            }
            schema.put(attrName,  attrType);
        }

        return Collections.unmodifiableMap(schema);
    }
    
    /**
     * Four layouts: disk and off-heap puts an off-heap caching tier over an on-heap tier in front
     * of a disk authority; disk alone puts an on-heap tier in front of a disk authority; off-heap
     * alone puts an on-heap tier in front of an off-heap authority; neither gives a plain memory
     * store.
     */
    private Store createNonPersistentStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
        final CacheStore cacheStore;

        CacheConfiguration config = cache.getCacheConfiguration();
        if (config.isOverflowToDisk()) {
            // The search manager is looked up before the off-heap check because both disk layouts
            // hand it to the disk authority.
            LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
            if (config.isOverflowToOffHeap()) {
                OffHeapDiskStore authority = OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager);
                cacheStore = new CacheStore(OffHeapStoreFactory.createCachingTier(cache, getOffHeapPool(cache),
                    OnHeapCachingTier.createOnHeapCache(cache, onHeapPool)), authority, 
                    config);
            } else {
                OffHeapDiskStore authority = OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager);
                OnHeapCachingTier<Object, Element> onHeapCache = OnHeapCachingTier.createOnHeapCache(cache, onHeapPool);
                cacheStore = new CacheStore(onHeapCache, authority, config);
            }
        } else {
            if (config.isOverflowToOffHeap()) {
                LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
                cacheStore = new CacheStore(OnHeapCachingTier.createOnHeapCache(cache, onHeapPool),
                    OffHeapStoreFactory.createAuthority(cache, getOffHeapPool(cache), searchManager));
            } else {
                // This plain memory store skips the search manager and the copy wrapping applied
                // to the other layouts.
                return MemoryStore.create(cache, onHeapPool);
            }
        }

        return CopyingCacheStore.wrapIfCopy(cacheStore, config);
    }

    /**
     * The disk authority is always the persistent one; whether an off-heap caching tier sits in
     * front of it depends only on overflow to off-heap.
     */
    private Store createPersistentStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
        final CacheStore cacheStore;

        CacheConfiguration config = cache.getCacheConfiguration();
        LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
        if (config.isOverflowToOffHeap()) {
          OffHeapPersistentDiskStore authority = OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager);
          cacheStore = new CacheStore(OffHeapStoreFactory.createCachingTier(cache, getOffHeapPool(cache),
                  OnHeapCachingTier.createOnHeapCache(cache, onHeapPool)), authority,
                  config);
        } else {
          OffHeapPersistentDiskStore authority = OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager);
          OnHeapCachingTier<Object, Element> onHeapCache = OnHeapCachingTier.createOnHeapCache(cache, onHeapPool);
          cacheStore = new CacheStore(onHeapCache, authority, config);
        }
        return CopyingCacheStore.wrapIfCopy(cacheStore, config);
    }

    /**
     * Only two shapes are allowed: with overflow to off-heap, an on-heap tier over a restartable
     * off-heap authority, wrapped for copying; otherwise a restartable heap store, which is not
     * wrapped.
     */
    private Store createRestartableStore(Cache cache, Pool onHeapPool, Pool onDiskPool, boolean synchronousWrites) {
        CacheConfiguration config = cache.getCacheConfiguration();
        Store store;
        // Boolean.FALSE.equals only rejects an explicit false, so a null result from isPersistent
        // lets the restartable cache through.
        if (!CacheConfiguration.TransactionalMode.OFF.equals(config.getTransactionalMode())) {
            Boolean persistentTxns = cache.getCacheManager().getOrCreateTransactionIDFactory().isPersistent();
            if (Boolean.FALSE.equals(persistentTxns)) {
                throw new InvalidConfigurationException("Transactions system is already bootstrapped as non-persistent - cannot add a restartable cache");
            }
        }

        if (config.isOverflowToDisk()) {
            throw new AssertionError();
        } else if (config.isOverflowToOffHeap()) {
            LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
            store = CopyingCacheStore.wrapIfCopy(new CacheStore(OnHeapCachingTier.createOnHeapCache(cache, onHeapPool), OffHeapStoreFactory.createRestartableAuthority(restartability, cache, getOffHeapPool(cache), searchManager, synchronousWrites)), config);
        } else {
            store = RestartableHeapStore.create(this.restartability, synchronousWrites, cache, onHeapPool);
        }

        return store;
    }

    /**
     * The smaller of the JVM's maximum direct memory and the license's total off-heap limit.
     */
    public static long getMaxBytesAllocatable() {
        return Math.min(Vm.maxDirectMemory(), LicenseManager.getEhcacheOffHeapTotalSizeLimit());
    }

    /**
     * Caches with a positive absolute off-heap size get null; only caches without one share the
     * cache-manager pool, creating it on first use.
     */
    private OffHeapPool getOffHeapPool(Cache cache) {
      if (cache.getCacheConfiguration().getMaxBytesLocalOffHeap() > 0) {
        return null;
      } 
      return getOrCreateCacheManagerOffHeapPool();
    }

    /**
     * Pool name, free bytes and sharing cache count all come from the cache manager's current
     * cache configurations.
     */
    private HeuristicPoolConfiguration getPoolConfig(CacheManager manager) {
        return new HeuristicPoolConfiguration(manager.getName(), calculateCacheManagerFreeMaxBytesLocalOffHeap(manager),
                calculateCacheCountSharingCacheManagerOffHeapPool(manager));
    }
    
    /**
     * For example, with a 1000 MB cache manager, cache A at 20% (200 MB), cache B at 300 MB and
     * cache C with a size of 0, the free budget is 1000 - 500 = 500 MB. A negative result is not
     * clamped here.
     */
    private static long calculateCacheManagerFreeMaxBytesLocalOffHeap(CacheManager manager) {
        Map<String, CacheConfiguration> cacheConfigurations = manager.getConfiguration().getCacheConfigurations();
        long totalCacheSpecificMemory = 0;
        for (CacheConfiguration cacheConfig : cacheConfigurations.values()) {
            totalCacheSpecificMemory += getOffHeapSize(cacheConfig, manager.getConfiguration().getMaxBytesLocalOffHeap());
        }
        return manager.getConfiguration().getMaxBytesLocalOffHeap() - totalCacheSpecificMemory;
    }
    
    /**
     * A cache is left out when it has a percentage set or an absolute size of its own. Every other
     * cache is counted as sharing the pool.
     */
    private static int calculateCacheCountSharingCacheManagerOffHeapPool(CacheManager manager) {
        Map<String, CacheConfiguration> cacheConfigurations = manager.getConfiguration().getCacheConfigurations();
        Iterator<Map.Entry<String, CacheConfiguration>> iterator = cacheConfigurations.entrySet().iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, CacheConfiguration> entry = iterator.next();
            // In the example above A and B are skipped and only C is counted, giving 1.
            if (entry.getValue().getMaxBytesLocalOffHeapPercentage() != null || entry.getValue()
                    .getMaxBytesLocalOffHeap() > 0) {
                continue;
            } else {
                count++;
            }
        }
        return count;
    }
    
    private static boolean isDiskPersistent(CacheConfiguration cacheConfig) {
        return cacheConfig.isDiskPersistent();
    }

    /**
     * Every cache gets a restartable queue manager backed by the shared restartability, whatever
     * its persistence strategy.
     */
    @Override
    public WriteBehind createWriteBehind(Cache cache) {
        return new RestartableWriteBehindQueueManager(cache.getCacheConfiguration(), restartability);
    }

    /**
     * The restartability-owned factory is used only once restartability is bootstrapped. With the
     * in-memory factory, createRestartableStore refuses transactional restartable caches if the
     * cache manager's factory reports itself as not persistent.
     */
    @Override
    public TransactionIDFactory createTransactionIDFactory() {
        if (restartability.bootstrapped()) {
            return restartability.getTransactionIDFactory();
        } else {
            return new TransactionIDFactoryImpl();
        }
    }

    /**
     * The LOCALRESTARTABLE test matches the one createStore uses to pick element id sequences, so
     * restartable caches get restartability-backed soft locks.
     */
    @Override
    public SoftLockManager createSoftLockManager(Ehcache cache, SoftLockFactory lockFactory) {
        if (cache.getCacheConfiguration().getPersistenceConfiguration() != null &&
            cache.getCacheConfiguration().getPersistenceConfiguration().getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
            return new RestartableSoftLockManager(cache.getName(), lockFactory, restartability);
        } else {
            return new SoftLockManagerImpl(cache.getName(), lockFactory);
        }
    }

    /**
     * The checker is bound to this class's cache manager.
     */
    @Override
    public UpdateChecker createUpdateChecker() {
      return new EnterpriseUpdateChecker(this.cacheManager);
    }
}
