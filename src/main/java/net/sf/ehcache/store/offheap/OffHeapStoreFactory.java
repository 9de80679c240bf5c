/*
 * Builds the off-heap backing maps used by cache stores and caching tiers, picking between
 * pool-shared and standalone memory and between plain and restartable storage. Each public create
 * method hands a BackingMapFactory to a store constructor, and the store calls create with itself
 * and a pool participant. That callback takes the pooled path when an OffHeapPool was given;
 * otherwise it uses a HeuristicConfiguration sized from the cache's maxBytesLocalOffHeap. Every
 * backing-map builder stacks key and element portabilities, a storage-engine factory, an optional
 * search wrapper, a segment factory and finally the concurrent clock cache. Restartable builders
 * also wrap the engine in a RestartableStorageEngine and register the map as a stripe with the
 * restartability service.
 */
package net.sf.ehcache.store.offheap;

import static net.sf.ehcache.statistics.StatisticBuilder.operation;

import com.symelia.offheapstore.buffersource.BufferSource;
import com.symelia.offheapstore.buffersource.OffHeapBufferSource;
import com.symelia.offheapstore.buffersource.TimingBufferSource;
import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.PointerSize;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
import com.symelia.offheapstore.storage.restartable.LinkedNode;
import com.symelia.offheapstore.storage.restartable.LinkedNodePortability;
import com.symelia.offheapstore.storage.restartable.RestartableStorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.offheap.cachingtier.CachingTierEvictionListener;
import net.sf.ehcache.store.offheap.cachingtier.CachingTierPooledSegmentFactory;
import net.sf.ehcache.store.offheap.cachingtier.OffHeapCachingTier;
import net.sf.ehcache.store.offheap.configuration.AdvancedConfigPropertyParser;
import net.sf.ehcache.store.offheap.configuration.HeuristicConfiguration;
import net.sf.ehcache.store.offheap.configuration.OffHeapConfiguration;
import net.sf.ehcache.store.offheap.factories.EhcachePooledSegmentFactory;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.store.restartability.EhcacheOffHeapObjectManagerStripe;
import net.sf.ehcache.store.restartability.EhcacheRestartability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * Static-only factory; every method is static and the private constructor below blocks instances.
 */
public final class OffHeapStoreFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(OffHeapStoreFactory.class);
    
    /**
     * Default slow-allocation threshold handed to AdvancedConfigPropertyParser; getBufferSource
     * passes the resolved value to TimingBufferSource as milliseconds.
     */
    private static final long SLOW_DELAY = 3000;
    private static final String SLOW_DELAY_PROPERTY = "slowAllocationDelay";
    /**
     * Default critical-allocation threshold in milliseconds, ten times the slow default.
     */
    private static final long CRITICAL_DELAY = 30000;
    private static final String CRITICAL_DELAY_PROPERTY = "criticalAllocationDelay";
    /**
     * Default for whether the timing buffer source halts once an allocation passes the critical
     * delay.
     */
    private static final boolean HALT_ON_CRITICAL_DELAY = true;
    private static final String HALT_ON_CRITICAL_DELAY_PROPERTY = "haltOnCriticalAllocationDelay";
    
    /**
     * Not instantiable; callers use the static methods.
     */
    private OffHeapStoreFactory() {
    }
    
    /**
     * Returns a non-restartable store whose backing map is built lazily by the factory callback,
     * so the eviction observer can be bound to the store instance the constructor creates.
     */
    public static OffHeapStore createAuthority(final Cache cache, final OffHeapPool offHeapPool, final LuceneIndexedSearchManager searchManager) {
        return new OffHeapStore(new BackingMapFactory<EhcacheConcurrentOffHeapClockCache, OffHeapStore>() {

            @Override
            public EhcacheConcurrentOffHeapClockCache create(OffHeapStore store, OffHeapPoolParticipant participant) {
                CacheConfiguration config = cache.getCacheConfiguration();
                // The observer is built per create call and scoped to the store passed in, under
                // the name "eviction"; both branches receive it.
                OperationObserver<EvictionOutcome> evictionObserver = operation(EvictionOutcome.class).of(store).named("eviction").build();
                // A non-null pool means segments draw pages from the shared pool and report
                // through the participant; the pool's own configuration replaces the per-cache
                // heuristic.
                if (offHeapPool != null) {
                    return createPooledBackingMap(offHeapPool, participant, cache.getCacheEventNotificationService(), evictionObserver, config, searchManager);
                } else {
                    // Without a pool, the off-heap size comes only from this cache's
                    // maxBytesLocalOffHeap, wrapped in a HeuristicConfiguration keyed by the cache
                    // name.
                    return createBackingMap(cache.getCacheEventNotificationService(), evictionObserver,
                            new HeuristicConfiguration(cache.getName(), config.getMaxBytesLocalOffHeap()), config, searchManager);
                }
            }
        }, cache, offHeapPool, searchManager);
    }
    
    /**
     * Builds an off-heap caching tier that sits under the given on-heap tier, storing Serializable
     * keys and Element values.
     */
    public static OffHeapCachingTier createCachingTier(final Cache cache, final OffHeapPool offHeapPool, OnHeapCachingTier onHeapCache) {
        // One listener instance is shared: the segments or clock cache built in the callback
        // receive it, and its getListeners() goes to the tier constructor, so both sides reference
        // the same listener set.
        final CachingTierEvictionListener<Serializable, Element> cachingTierEvictionListener = new CachingTierEvictionListener<Serializable, Element>();
        return new OffHeapCachingTier<Serializable, Element>(onHeapCache, new BackingMapFactory<ConcurrentOffHeapClockCache<Serializable, Element>, OffHeapCachingTier<Serializable, Element>>() {

            @Override
            public ConcurrentOffHeapClockCache<Serializable, Element> create(OffHeapCachingTier<Serializable, Element> store, OffHeapPoolParticipant participant) {
                CacheConfiguration cacheConfig = cache.getCacheConfiguration();
                // Unlike the authority builders, neither branch adds search wrapping, an eviction
                // observer or pinning.
                if (offHeapPool != null) {
                    OffHeapConfiguration config = offHeapPool.getPoolConfiguration();
                    Portability<Serializable> keyPortability = new EhcacheKeyPortability(cacheConfig);
                    Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);
                    // Engine pages come from the pool's page source, so this tier's memory is
                    // drawn from the same budget as the other pool users.
                    Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, offHeapPool.getPageSource(), config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);
                    CachingTierPooledSegmentFactory segmentFactory = new CachingTierPooledSegmentFactory(offHeapPool.getPageSource(), storageEngineFactory, cachingTierEvictionListener, config.getInitialSegmentTableSize(), participant, offHeapPool);
                    // Segment count follows the pool configuration's concurrency.
                    return new ConcurrentOffHeapClockCache<>(segmentFactory, config.getConcurrency());
                } else {
                    HeuristicConfiguration config = new HeuristicConfiguration(cache.getName(), cacheConfig.getMaxBytesLocalOffHeap());
                    // Standalone tier gets its own page source over a timing buffer source looked
                    // up with this cache's name.
                    PageSource source = new UpfrontAllocatingPageSource(getBufferSource(cacheConfig.getName()), config.getMaximumSize(), config.getMaximumChunkSize(), config.getMinimumChunkSize());
                    Portability<Serializable> keyPortability = new EhcacheKeyPortability(cacheConfig);
                    Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);
                    Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, source, config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);
                    // This constructor receives the page source and engine factory directly; no
                    // concurrency or segment table size is passed on this path.
                    return new ConcurrentOffHeapClockCache<Serializable, Element>(source, storageEngineFactory, cachingTierEvictionListener);
                }
            }
        }, cachingTierEvictionListener.getListeners(), offHeapPool);
    }

    /**
     * Same shape as createAuthority, but returns a RestartableOffheapStore and threads the
     * restartability service and synchronousWrites through to the backing-map builders.
     */
    public static OffHeapStore createRestartableAuthority(final EhcacheRestartability restartability, final Cache cache, final OffHeapPool offHeapPool, final LuceneIndexedSearchManager searchManager, final boolean synchronousWrites) {
        return new RestartableOffheapStore(new BackingMapFactory<EhcacheConcurrentOffHeapClockCache, OffHeapStore>() {

            @Override
            public EhcacheConcurrentOffHeapClockCache create(OffHeapStore store, OffHeapPoolParticipant participant) {
                // The cache manager's Configuration is needed later by registerCacheStripe, so it
                // is read here alongside the cache's own configuration.
                Configuration config = cache.getCacheManager().getConfiguration();
                CacheConfiguration cacheConfig = cache.getCacheConfiguration();
                OperationObserver<EvictionOutcome> evictionObserver = operation(EvictionOutcome.class).of(store).named("eviction").build();
                if (offHeapPool != null) {
                    return createRestartablePooledBackingMap(restartability, offHeapPool, store, participant, cache.getCacheEventNotificationService(),
                            evictionObserver, config, cacheConfig, synchronousWrites, searchManager);
                } else {
                    return createRestartableBackingMap(restartability, store, cache.getCacheEventNotificationService(), evictionObserver,
                            new HeuristicConfiguration(cache.getName(), cacheConfig.getMaxBytesLocalOffHeap()), config, cacheConfig, synchronousWrites, searchManager);
                }
            }
        }, cache, offHeapPool, searchManager, synchronousWrites, restartability);
    }
    
    /**
     * Standalone, non-restartable backing map: allocates its own page source sized by config and
     * builds segments that report evictions to the given listeners and observer.
     */
    public static EhcacheConcurrentOffHeapClockCache createBackingMap(RegisteredEventListeners evictionListener,
            OperationObserver<EvictionOutcome> evictionObserver, OffHeapConfiguration config, CacheConfiguration cacheConfig, LuceneIndexedSearchManager searchManager) {
        LOGGER.info("Creating Off-Heap Area Using Config\n {}", config);
        // The page source is bounded by config's maximum size and carves chunks between the
        // configured minimum and maximum chunk sizes.
        PageSource source = new UpfrontAllocatingPageSource(getBufferSource(cacheConfig.getName()), config.getMaximumSize(), config.getMaximumChunkSize(), config.getMinimumChunkSize());
        
        Portability<Serializable> keyPortability = new EhcacheKeyPortability(cacheConfig);
        Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);
        Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, source, config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);

        // Wrapping must come after the engine factory exists and before the segment factory is
        // built, so every segment is created with the search-listening engine; a null manager
        // leaves the plain factory in place.
        if(searchManager != null) {
            storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
        }

        // The pinned flag from determineCachePinned is fixed at construction; changing pinning
        // config later does not reach existing segments.
        Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcacheSegmentFactory(evictionListener, evictionObserver, source, 
                storageEngineFactory, config.getInitialSegmentTableSize(), determineCachePinned(cacheConfig));
        return new EhcacheConcurrentOffHeapClockCache(segmentFactory, config.getConcurrency());
    }

    /**
     * Pool-backed counterpart of createBackingMap; shares the pool's page source instead of
     * allocating one, and logs no configuration.
     */
    public static EhcacheConcurrentOffHeapClockCache createPooledBackingMap(OffHeapPool pool, OffHeapPoolParticipant owner, RegisteredEventListeners evictionListener, 
            OperationObserver<EvictionOutcome> evictionObserver, CacheConfiguration cacheConfig, LuceneIndexedSearchManager searchManager) {
        OffHeapConfiguration config = pool.getPoolConfiguration();
        Portability<Serializable> keyPortability = new EhcacheKeyPortability(cacheConfig);
        Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);
        Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, pool.getPageSource(), config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);
        
        if(searchManager != null) {
            storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
        }
        
        // The owner participant lets the pooled segment factory account this map's usage against
        // the pool.
        Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcachePooledSegmentFactory(pool, owner, evictionListener, evictionObserver, pool.getPageSource(),
                storageEngineFactory, config.getInitialSegmentTableSize(), determineCachePinned(cacheConfig));
        return new EhcacheConcurrentOffHeapClockCache(segmentFactory, config.getConcurrency());
    }
    
    /**
     * Standalone restartable map: values are stored as LinkedNode-wrapped elements behind a
     * RestartableStorageEngine, and the finished map is registered with the restartability service
     * before it is returned.
     */
    public static EhcacheConcurrentOffHeapClockCache createRestartableBackingMap(EhcacheRestartability restartability, OffHeapStore owner,
            RegisteredEventListeners evictionListener, OperationObserver<EvictionOutcome> evictionObserver, OffHeapConfiguration offHeapConfig,  
            Configuration config, CacheConfiguration cacheConfig, boolean synchronousWrites, LuceneIndexedSearchManager searchManager) {
        // The identifier derived from the cache name is used twice, for the restartable engine and
        // for the stripe registration, tying both to the same cache.
        ByteBuffer identifier = EhcacheRestartability.getCacheIdentifier(cacheConfig.getName());
        LOGGER.info("Creating Off-Heap Area Using Config\n {}", offHeapConfig);
        PageSource source = new UpfrontAllocatingPageSource(getBufferSource(cacheConfig.getName()), offHeapConfig.getMaximumSize(), offHeapConfig.getMaximumChunkSize(), offHeapConfig.getMinimumChunkSize());

        // Both portabilities use the restartability service's serializable portability, so the key
        // portability here takes no cache configuration.
        SerializablePortability restartablePortability = restartability.getRestartablePortability();
        Portability<Serializable> keyPortability = new EhcacheKeyPortability(restartablePortability);
        Portability<Element> elementPortability = new EhcacheElementPortability(restartablePortability, cacheConfig);
        // The delegate engine stores LinkedNode<Element> values; LinkedNodePortability adapts the
        // element portability to that wrapper.
        Factory<OffHeapBufferStorageEngine<Serializable, LinkedNode<Element>>> delegateFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, source, offHeapConfig.getSegmentDataPageSize(), 
                keyPortability, new LinkedNodePortability(elementPortability), false, true);
        // The restartable engine wraps the delegate and writes through the restartability cache
        // store, synchronously when synchronousWrites is true.
        Factory<? extends RestartableStorageEngine<?, ?, Serializable, Element>> storageEngineFactory = RestartableStorageEngine.createFactory(identifier, 
                restartability.getCacheStore(), delegateFactory, synchronousWrites);
        
        // Search wrapping goes around the restartable engine, so the search listener sits
        // outermost in the engine chain.
        if(searchManager != null) {
            storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
        }
        
        Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcacheSegmentFactory(evictionListener, 
                evictionObserver, source, storageEngineFactory, offHeapConfig.getInitialSegmentTableSize(), determineCachePinned(cacheConfig));
        EhcacheConcurrentOffHeapClockCache cache = new EhcacheConcurrentOffHeapClockCache(segmentFactory, offHeapConfig.getConcurrency());
        
        // Registration follows map construction because the stripe holds both the owning store and
        // this map.
        restartability.registerCacheStripe(config, cacheConfig, new EhcacheOffHeapObjectManagerStripe(identifier, owner, cache));
        
        return cache;
    }
    
    /**
     * Pooled restartable map; same chain as createRestartableBackingMap but with the pool's page
     * source and configuration and a pool participant for segment accounting.
     */
    public static EhcacheConcurrentOffHeapClockCache createRestartablePooledBackingMap(EhcacheRestartability restartability, 
            OffHeapPool pool, OffHeapStore owner, OffHeapPoolParticipant participant, RegisteredEventListeners evictionListener, 
            OperationObserver<EvictionOutcome> evictionObserver, Configuration config, CacheConfiguration cacheConfig, 
            boolean synchronousWrites, LuceneIndexedSearchManager searchManager) {
        // Same identifier derivation as the standalone restartable path, used for the engine and
        // the stripe below.
        ByteBuffer identifier = EhcacheRestartability.getCacheIdentifier(cacheConfig.getName());
        EhcacheRestartability.getCachePinningIdentifier(cacheConfig.getName());
        // Engine page size, initial table size and concurrency all come from the pool
        // configuration, not from this cache.
        OffHeapConfiguration offHeapConfig = pool.getPoolConfiguration();
        SerializablePortability restartablePortability = restartability.getRestartablePortability();
        Portability<Serializable> keyPortability = new EhcacheKeyPortability(restartablePortability);
        Portability<Element> elementPortability = new EhcacheElementPortability(restartablePortability, cacheConfig);
        Factory<OffHeapBufferStorageEngine<Serializable, LinkedNode<Element>>> delegateFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, 
                pool.getPageSource(), offHeapConfig.getSegmentDataPageSize(), keyPortability, new LinkedNodePortability(elementPortability), false, true);
        Factory<? extends RestartableStorageEngine<?, ?, Serializable, Element>> storageEngineFactory = RestartableStorageEngine.createFactory(identifier, 
                restartability.getCacheStore(), delegateFactory, synchronousWrites);
        
        if(searchManager != null) {
            storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
        }
        
        // The participant goes to the segment factory for pool accounting, while the owner store
        // goes to the stripe registration below.
        Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcachePooledSegmentFactory(pool, participant, evictionListener, 
                evictionObserver, pool.getPageSource(), storageEngineFactory, offHeapConfig.getInitialSegmentTableSize(), determineCachePinned(cacheConfig));
        EhcacheConcurrentOffHeapClockCache cache = new EhcacheConcurrentOffHeapClockCache(segmentFactory, offHeapConfig.getConcurrency());
        
        // Registered with the manager-level Configuration and this cache's configuration, after
        // the map exists.
        restartability.registerCacheStripe(config, cacheConfig, new EhcacheOffHeapObjectManagerStripe(identifier, owner, cache));
        
        return cache;
        
    }

    /**
     * Per-cache variant: each of the three settings is looked up with the cache name, falling back
     * to the class defaults.
     */
    public static BufferSource getBufferSource(String cacheName) {
        long slowDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(SLOW_DELAY_PROPERTY, cacheName, SLOW_DELAY);
        long critDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(CRITICAL_DELAY_PROPERTY, cacheName, CRITICAL_DELAY);
        boolean haltOnCrit = AdvancedConfigPropertyParser.getAdvancedBooleanConfigProperty(HALT_ON_CRITICAL_DELAY_PROPERTY, cacheName, HALT_ON_CRITICAL_DELAY);

        // Wraps a plain off-heap buffer source with allocation timing; with no overrides the slow
        // threshold is 3000 ms, the critical threshold 30000 ms, and halting on critical delay is
        // enabled.
        return new TimingBufferSource(new OffHeapBufferSource(), slowDelay, TimeUnit.MILLISECONDS,
                critDelay, TimeUnit.MILLISECONDS, haltOnCrit);
    }
    
    /**
     * Variant without a cache name; looks up the same three property names with the same defaults.
     */
    public static BufferSource getBufferSource() {
        long slowDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(SLOW_DELAY_PROPERTY, SLOW_DELAY);
        long critDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(CRITICAL_DELAY_PROPERTY, CRITICAL_DELAY);
        boolean haltOnCrit = AdvancedConfigPropertyParser.getAdvancedBooleanConfigProperty(HALT_ON_CRITICAL_DELAY_PROPERTY, HALT_ON_CRITICAL_DELAY);

        return new TimingBufferSource(new OffHeapBufferSource(), slowDelay, TimeUnit.MILLISECONDS,
                critDelay, TimeUnit.MILLISECONDS, haltOnCrit);
    }
    
    /**
     * Decides whether off-heap segments are built pinned, from the cache's pinning configuration
     * and overflow-to-disk flag.
     */
    protected static boolean determineCachePinned(CacheConfiguration cacheConfiguration) {
        PinningConfiguration pinningConfiguration = cacheConfiguration.getPinningConfiguration();
        // No pinning configuration means segments are not pinned.
        if(pinningConfiguration == null) {
            return false;
        }
        
        switch(pinningConfiguration.getStore()) {
            // Pinning to local memory does not pin off-heap segments.
            case LOCALMEMORY: return false;
            // In-cache pinning pins off-heap segments only when overflow to disk is off; for
            // example INCACHE with overflowToDisk true yields false, with it false yields true.
            case INCACHE: return !cacheConfiguration.isOverflowToDisk();
            // Any other store value is rejected with an IllegalArgumentException carrying no
            // message, which fails the backing-map build.
            default: throw new IllegalArgumentException();
        }

    }
}
