/*
 * A heap memory store whose backing maps are restartable maps, each built from the restartability
 * service's cache store and registered with that service as a stripe of the cache. The static
 * factory builds the store, subscribes it to cache configuration changes and may wrap it in a
 * copying store. It then points the brute-force search manager at whichever object it returns.
 * Every put goes through the superclass inside a cache-store transaction that is begun and
 * committed around it.
 */
package net.sf.ehcache.store.heap;

import com.symelia.frs.TransactionException;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.CopyingCacheStore;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.writer.CacheWriterManager;

public class RestartableHeapStore extends MemoryStore {

    /**
     * Passed to every transaction this store begins; the factory separately hands the same value
     * to its backing factory, which gives it to every map it creates.
     */
    private final boolean synchronous;
    private final EhcacheRestartability ehcacheRestartability;

    /**
     * Create the store
     */
    public static Store create(EhcacheRestartability restartability, boolean synchronous, Ehcache cache, Pool pool) {
        // The search manager must exist before the store because the constructor takes it. Its
        // target store is set only after the wrapping decision, so searches run against the
        // copying wrapper when one is used.
        final BruteForceSearchManager searchManager = new BruteForceSearchManager();
        final RestartableHeapStore memoryStore = new RestartableHeapStore(cache, pool, new RestartableBackingMapFactory(restartability,
                synchronous, cache.getCacheManager().getConfiguration(), cache.getCacheConfiguration()), synchronous, restartability, searchManager);
        // The unwrapped store is registered as the listener, so configuration changes reach it
        // even when callers only see the wrapper.
        cache.getCacheConfiguration().addConfigurationListener(memoryStore);
        Store theStore;
        if (CopyingCacheStore.requiresCopy(cache.getCacheConfiguration())) {
            CopyingCacheStore<RestartableHeapStore> wrap = CopyingCacheStore.wrap(memoryStore, cache.getCacheConfiguration());
            searchManager.setMemoryStore(wrap);
            theStore = wrap;
        } else {
            searchManager.setMemoryStore(memoryStore);
            theStore = memoryStore;
        }
        return theStore;
    }

    /**
     * Callers outside the class use create, which also sets the listener and the search target
     * that this constructor leaves unset.
     */
    protected RestartableHeapStore(Ehcache cache, Pool pool, BackingFactory backingFactory, boolean synchronous, EhcacheRestartability ehcacheRestartability, BruteForceSearchManager searchManager) {
        super(cache, pool, backingFactory, searchManager);
        this.synchronous = synchronous;
        this.ehcacheRestartability = ehcacheRestartability;
    }

    @Override
    public boolean putWithWriter(final Element element, final CacheWriterManager writerManager) throws CacheException {
        // The transaction is opened before delegating and committed in the finally block, so it is
        // committed even when the put throws. If both the put and the commit fail, the
        // CacheException wrapping the commit failure replaces the put's exception.
        ehcacheRestartability.beginCacheStoreTransaction(synchronous);
        try {
            return super.putWithWriter(element, writerManager);
        } finally {
            try {
                ehcacheRestartability.commitCacheStoreTransaction();
            } catch (TransactionException ex) {
                throw new CacheException(ex);
            }
        }
    }

    /**
     * Overridden to be a no-op.  The memory store is never flushed to disk
     */
    @Override
    public void flush() {
        // do nothing
    }

    /**
     * Backing factory for the restartable store.
     * <p/>
     * Creates backing instances based on a {@link SelectableConcurrentHashMap}
     */
    static class RestartableBackingMapFactory implements BackingFactory {

        /**
         * Derived once from the cache name and shared by every map this factory creates, so all of
         * a cache's stripes use the same identifier.
         */
        private final ByteBuffer identifier;
        private final EhcacheRestartability restartability;
        private final boolean synchronous;
        private final Configuration config;
        private final CacheConfiguration cacheConfig;
        private final Portability<Serializable> keyPortability;
        private final Portability<Element> elementPortability;

        public RestartableBackingMapFactory(EhcacheRestartability restartability, boolean synchronous,
                                            Configuration config, CacheConfiguration cacheConfig) {
            this.identifier = EhcacheRestartability.getCacheIdentifier(cacheConfig.getName());
            this.config = config;
            this.cacheConfig = cacheConfig;
            this.restartability = restartability;
            this.synchronous = synchronous;
            // Key and element portabilities wrap the same delegate from the restartability
            // service; only the element one also receives the cache configuration.
            SerializablePortability delegatePortability = restartability.getRestartablePortability();
            this.keyPortability = new EhcacheKeyPortability(delegatePortability);
            this.elementPortability = new EhcacheElementPortability(delegatePortability, cacheConfig);
        }

        @Override
        public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int initialCapacity, float loadFactor, int stripes,
                int cacheCapacity, RegisteredEventListeners eventListener) {
            RestartableSelectableConcurrentHashMap map = new RestartableSelectableConcurrentHashMap(identifier, restartability.getCacheStore(),
                    synchronous, keyPortability, elementPortability, poolAccessor, initialCapacity, loadFactor, stripes, cacheCapacity,
                    eventListener);
            // Each new map is registered with the cache manager and cache configurations before it
            // is returned. The restartability service therefore knows every stripe the store uses.
            restartability.registerCacheStripe(config, cacheConfig, map);
            return map;
        }

        @Override
        public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int stripes,
                int cacheCapacity, RegisteredEventListeners eventListener) {
            // Identical to the other overload, registration included, except that no initial
            // capacity or load factor is passed to the map.
            RestartableSelectableConcurrentHashMap map = new RestartableSelectableConcurrentHashMap(identifier, restartability.getCacheStore(),
                    synchronous, keyPortability, elementPortability, poolAccessor, stripes, cacheCapacity,
                    eventListener);
            restartability.registerCacheStripe(config, cacheConfig, map);
            return map;
        }
    }
}
