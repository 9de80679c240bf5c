/* Stand-in for the cache core's CacheManager: named caches, configuration, disk path, manager listeners and the features manager host hook. */
package net.sf.ehcache;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.event.CacheManagerEventListenerRegistry;
import net.sf.ehcache.transaction.TransactionID;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.transaction.TransactionIDFactoryImpl;

/**
 * Holds the caches of one configuration. The host may hand in a features manager factory; the
 * manager is then built first, asked for every store, started once the configured caches exist
 * and disposed at shutdown.
 */
public class CacheManager {

  private static CacheManager singleton;

  private final Configuration configuration;
  private final Map<String, Cache> caches = new ConcurrentHashMap<String, Cache>();
  private final CacheManagerEventListenerRegistry listenerRegistry = new CacheManagerEventListenerRegistry();
  private final DiskStorePathManager diskStorePathManager;
  private final FeaturesManager featuresManager;
  private volatile TransactionIDFactory transactionIDFactory;
  private volatile Status status;

  public CacheManager(Configuration configuration) {
    this(configuration, null);
  }

  /**
   * This constructor exists only in the stub. Ehcache's CacheManager finds its features manager
   * itself, by loading a known class from the classpath.
   */
  public CacheManager(Configuration configuration, Function<CacheManager, FeaturesManager> featuresManagerFactory) {
    this.configuration = configuration;
    String path = configuration.getDiskStorePath();
    this.diskStorePathManager = path == null ? new DiskStorePathManager() : new DiskStorePathManager(path);
    try {
      this.featuresManager = featuresManagerFactory == null ? null : featuresManagerFactory.apply(this);
    } catch (RuntimeException e) {
      diskStorePathManager.releaseLock();
      throw e;
    }
    this.status = Status.STATUS_ALIVE;
    listenerRegistry.init();
    for (CacheConfiguration cacheConfiguration : new ArrayList<CacheConfiguration>(configuration.getCacheConfigurations().values())) {
      addCache(new Cache(cacheConfiguration));
    }
    if (featuresManager != null) {
      featuresManager.startup();
    }
  }

  /**
   * The shared manager, created from the configuration on first call.
   */
  public static synchronized CacheManager create(Configuration configuration) {
    if (singleton == null || singleton.status != Status.STATUS_ALIVE) {
      singleton = new CacheManager(configuration);
    }
    return singleton;
  }

  public String getName() {
    return configuration.getName() == null ? "__DEFAULT__" : configuration.getName();
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public DiskStorePathManager getDiskStorePathManager() {
    return diskStorePathManager;
  }

  public CacheManagerEventListenerRegistry getCacheManagerEventListenerRegistry() {
    return listenerRegistry;
  }

  public FeaturesManager getFeaturesManager() {
    return featuresManager;
  }

  /**
   * Adds the cache and builds its store; refuses a name already in use.
   */
  public synchronized void addCache(Cache cache) {
    if (status != Status.STATUS_ALIVE) {
      throw new IllegalStateException("The CacheManager is not alive");
    }
    if (caches.containsKey(cache.getName())) {
      // A name already in use gives a plain CacheException in this stub, where Ehcache throws its
      // subclass ObjectExistsException.
      throw new CacheException("Cache " + cache.getName() + " already exists");
    }
    if (!configuration.getCacheConfigurations().containsKey(cache.getName())) {
      configuration.addCache(cache.getCacheConfiguration());
    }
    cache.initialise(this);
    caches.put(cache.getName(), cache);
    listenerRegistry.notifyCacheAdded(cache.getName());
  }

  public Cache getCache(String name) {
    return caches.get(name);
  }

  public Ehcache getEhcache(String name) {
    return caches.get(name);
  }

  public String[] getCacheNames() {
    return caches.keySet().toArray(new String[0]);
  }

  /**
   * The transaction id factory. The factory that makes the ids (the features manager's, when there
   * is one) is asked for when the first id is made, so caches added before startup find it not yet
   * known whether ids persist.
   */
  public synchronized TransactionIDFactory getOrCreateTransactionIDFactory() {
    if (transactionIDFactory == null) {
      transactionIDFactory = new TransactionIDFactory() {
        private TransactionIDFactory delegate;

        @Override
        public synchronized TransactionID createTransactionID() {
          if (delegate == null) {
            delegate = featuresManager == null ? new TransactionIDFactoryImpl() : featuresManager.createTransactionIDFactory();
          }
          return delegate.createTransactionID();
        }

        @Override
        public synchronized Boolean isPersistent() {
          return delegate == null ? null : delegate.isPersistent();
        }
      };
    }
    return transactionIDFactory;
  }

  /**
   * Disposes the caches, the features manager and the listeners, and frees the disk path.
   */
  public synchronized void shutdown() {
    if (status != Status.STATUS_ALIVE) {
      return;
    }
    status = Status.STATUS_SHUTDOWN;
    for (Cache cache : caches.values()) {
      cache.dispose();
    }
    caches.clear();
    if (featuresManager != null) {
      featuresManager.dispose();
    }
    listenerRegistry.dispose();
    diskStorePathManager.releaseLock();
    synchronized (CacheManager.class) {
      if (singleton == this) {
        singleton = null;
      }
    }
  }
}
