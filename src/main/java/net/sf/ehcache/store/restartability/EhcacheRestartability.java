/*
 * Manages two restart stores that persist cache data across restarts: a metadata store for class
 * portability data, saved cache configurations and element-id counters, and a cache store for
 * cache contents. constructRestartability builds both stores lazily, registers the metadata
 * objects and starts the metadata store. bootstrapRestartability recreates or validates every
 * saved cache, starts the cache store and then registers caches that arrived earlier. startup runs
 * construction only if the persistence directory already exists, then bootstraps and runs any
 * queued callbacks. Static helpers encode store identifiers as UTF-16 ByteBuffers built from fixed
 * prefixes plus a cache name, and decode them again.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.RestartStoreException;
import com.symelia.frs.RestartStoreFactory;
import com.symelia.frs.TransactionException;
import com.symelia.frs.object.RegisterableObjectManager;
import com.symelia.frs.object.RestartableObject;
import com.symelia.frs.recovery.RecoveryException;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
import com.symelia.offheapstore.storage.restartable.portability.RestartableSerializablePortability;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.DiskStorePathManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.generator.ConfigurationUtil;
import net.sf.ehcache.util.LongSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EhcacheRestartability {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(EhcacheObjectManager.class);
  private static final String BASE_DIRECTORY = "persistence";
  private static final String METADATA_DIRECTORY = "metadata";
  private static final String CACHE_DIRECTORY = "cachedata";
  
  private static final String PORTABILITY_IDENTIFIER = "portability";
  private static final String CACHES_IDENTIFIER = "caches";
  private static final String ELEMENT_ID_SEQUENCES = "element-id-sequences";
  private static final String TRANSACTIONS_IDENTIFIER = "__transactions__";
  private static final String CACHE_PREFIX = "__cache__";
  private static final String PINNING_PREFIX = "__pinning__";
  private static final String WRITE_BEHIND_PREFIX = "__writebehind__";
  private static final String SOFT_LOCK_PREFIX = "__softlock__";
  
  /**
   * Callbacks queued by callbackOnStartupComplete before startup. startup runs them once and then
   * clears the list.
   */
  private final CopyOnWriteArrayList<Runnable> startupCallbacks = new CopyOnWriteArrayList<Runnable>();
  private final RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> metadataObjectManager 
          = new RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer>();
  private final EhcacheObjectManager cacheObjectManager = new EhcacheObjectManager();
  private final CacheManager cacheManager;
  /**
   * Stripes registered before bootstrap are held here. registerNewCaches persists and registers
   * them only after the cache store has started.
   */
  private final Map<String, String> newCacheConfigs = new HashMap<String, String>();
  private final Set<RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer>> newCaches 
          = new HashSet<RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer>>();
  
  /**
   * Set by startup. Because constructRestartability checks it, a store constructed later, on first
   * use, is bootstrapped at once instead of waiting.
   */
  private boolean started;
  
  private ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer> cacheStore;
  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> metadataStore;
  
  private RestartableSerializablePortability<ByteBuffer> restartablePortability;
  private RestartableStringMap restartableCaches;
  private RestartableTransactionIDFactory restartableTransactions;
  private RestartableStringMap elementIdSequences;

  public EhcacheRestartability(CacheManager manager) {
    this.cacheManager = manager;
  }
  
  /**
   * Being started is not enough: if no persistence directory existed at startup and nothing has
   * asked for a store since, cacheStore is still null.
   */
  public synchronized boolean bootstrapped() {
    return started && cacheStore != null;
  }
  
  public synchronized void startup() {
    // Stores are opened at startup only if persisted data already exists. Otherwise construction
    // waits for the first getter call that needs a store.
    if (cacheManager.getDiskStorePathManager().resolveAndLockIfExists(BASE_DIRECTORY)) {
      constructRestartability();
    }
    // This is a no-op when no store was constructed above, but startup is still marked complete
    // and callbacks still run.
    bootstrapRestartability();
    started = true;
    
    for (final Runnable callback : startupCallbacks) {
      callback.run();
    }
    
    startupCallbacks.clear();
  }
  
  /**
   * Each store is shut down only if it was constructed. The metadata store is shut down before the
   * cache store.
   */
  public synchronized void shutdown() {
    if (metadataStore != null) {
      shutdownStore(metadataStore);
    }
    if (cacheStore != null) {
      shutdownStore(cacheStore);
    }
  }

  /**
   * Every public getter first calls constructRestartability, so asking for any restartable
   * facility creates and starts the stores on demand.
   */
  public synchronized SerializablePortability getRestartablePortability() {
    constructRestartability();
    return restartablePortability;
  }
  
  public synchronized RestartableTransactionIDFactory getTransactionIDFactory() {
    constructRestartability();
    return restartableTransactions;
  }

  public synchronized LongSequence getElementIdSequence(String cacheName) {
    constructRestartability();
    return new RestartableElementIdSequence(this, cacheName);
  }
  
  /**
   * Reserves the next block of ids and persists its end before returning it. On the first call,
   * with batch size 25000, it stores 25001, so the caller may hand out ids 1 through 25000. The
   * next call stores 50001, which covers ids 25001 through 50000.
   */
  private synchronized long getNextElementIdBatch(String cacheName, long batchSize) {
    String value = elementIdSequences.get(cacheName);
    long next;
    if (value == null) {
      next = 1L + batchSize;
    } else {
      next = Long.valueOf(value) + batchSize;
    }
    elementIdSequences.put(cacheName, String.valueOf(next));
    return next;
  }

  public synchronized RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> getCacheStore() {
    constructRestartability();
    return cacheStore;
  }

  public synchronized void registerCacheStripe(Configuration config, 
          CacheConfiguration cacheConfig, RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> object) {
    // This dereferences restartableCaches, so a caller must first have caused construction, for
    // example through getCacheStore.
    String existingXml = restartableCaches.get(cacheConfig.getName());
    if (existingXml == null) {
      String name = cacheConfig.getName();
      String configXml = ConfigurationUtil.generateCacheConfigurationText(config, cacheConfig);
      // After bootstrap the cache store is running, so the configuration is persisted and the
      // stripe is registered at once. Before bootstrap both are queued.
      if (bootstrapped()) {
        restartableCaches.put(name, configXml);
        cacheObjectManager.registerObject(object);
      } else {
        newCacheConfigs.put(name, configXml);
        newCaches.add(object);
      }
    } else {
      // A cache already recorded in metadata is not rewritten. The new configuration must instead
      // pass ConfigurationRules against the saved one before its stripe is registered.
      CacheConfiguration existing = ConfigurationFactory.parseCacheConfiguration(existingXml);
      ConfigurationRules.validateConfig(existing, cacheConfig);
      cacheObjectManager.registerObject(object);
    }
  }

  public synchronized void registerRestartableCacheObject(RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> restartableObject) {
    cacheObjectManager.registerObject(restartableObject);
  }
  
  /**
   * Called only from bootstrapRestartability, after the cache store has started.
   */
  private void registerNewCaches() {
    restartableCaches.putAll(newCacheConfigs);
    for (RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> object : newCaches) {
      cacheObjectManager.registerObject(object);
    }
  }
  
  private void constructRestartability() {
    // The null check on cacheStore makes construction run only once, however many getters call it.
    if (cacheStore == null) {
      DiskStorePathManager diskPathManager = cacheManager.getDiskStorePathManager();
      File baseLogDirectory = diskPathManager.getFile(BASE_DIRECTORY);
      if (diskPathManager.isAutoCreated()) {
        throw new InvalidConfigurationException("The disk path for this cache manager has been auto-generated due to a path conflict "
            + "with another cache manager. You must define a specific unique disk path for this manager in order to use restartable caches.");
      }
      if (diskPathManager.isDefault()) {
        throw new InvalidConfigurationException("The disk path for this cache manager is the default path. "
            + "You must define a specific unique disk path for this manager in order to use restartable caches.");
      }
      metadataStore = createMetadataStore(new File(baseLogDirectory, METADATA_DIRECTORY));
      cacheStore = createCacheStore(new File(baseLogDirectory, CACHE_DIRECTORY));
      ByteBuffer portabilityIdentifier = toByteBuffer(PORTABILITY_IDENTIFIER);
      restartablePortability = new RestartableSerializablePortability<ByteBuffer>(portabilityIdentifier, 
              metadataStore, true, cacheManager.getConfiguration().getClassLoader());
      // Each metadata object is registered with the manager before startStore runs, so the store's
      // startup sees all three of them.
      metadataObjectManager.registerObject(restartablePortability);
      restartableCaches = new RestartableStringMap(toByteBuffer(CACHES_IDENTIFIER), metadataStore);
      metadataObjectManager.registerObject(restartableCaches);
      restartableTransactions = new RestartableTransactionIDFactory(this);
      elementIdSequences = new RestartableStringMap(toByteBuffer(ELEMENT_ID_SEQUENCES), metadataStore);
      metadataObjectManager.registerObject(elementIdSequences);

      startStore(metadataStore);
      // This covers construction triggered after startup has already run. The call made from
      // within startup comes before started is set, so startup bootstraps on its own.
      if (started) {
        bootstrapRestartability();
      }
    }
  }

  private void bootstrapRestartability() {
    if (cacheStore != null) {
      // Every saved cache configuration is checked before the cache store starts. A cache missing
      // from the manager is created from its saved XML, and an existing one must match the saved
      // configuration.
      for (Map.Entry<String, String> entry : restartableCaches.entrySet()) {
        CacheConfiguration existing = ConfigurationFactory.parseCacheConfiguration(entry.getValue());

        Ehcache current = cacheManager.getEhcache(entry.getKey());
        if (current == null) {
          LOGGER.info("Auto-creating missing restartable cache '{}' using configuration : \n{}", entry.getKey(), entry.getValue());
          cacheManager.addCache(new Cache(existing));
        } else {
          ConfigurationRules.validateConfig(existing, current.getCacheConfiguration());
        }
      }
      // Caches queued before bootstrap are registered only after the cache store has started.
      startStore(cacheStore);
      registerNewCaches();
    }
  }

  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> createMetadataStore(File logDirectory) {
    logDirectory.mkdirs();
    Properties properties = new Properties();
    try {
      return RestartStoreFactory.createStore(metadataObjectManager, logDirectory, properties);
    } catch (IOException e) {
      throw new CacheException(e);
    } catch (RestartStoreException e) {
      throw new CacheException(e);
    }
  }
  
  private ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer> createCacheStore(File logDirectory) {
    logDirectory.mkdirs();
    Properties properties = new Properties();
    try {
      return new ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer>(RestartStoreFactory.createStore(cacheObjectManager, logDirectory, properties));
    } catch (IOException e) {
      throw new CacheException(e);
    } catch (RestartStoreException e) {
      throw new CacheException(e);
    }
  }
  
  private static void startStore(RestartStore<?, ?, ?> store) {
    try {
      // Blocks until the store's asynchronous startup finishes, so later code sees a started
      // store.
      store.startup().get();
    } catch (RecoveryException e) {
      throw new CacheException(e);
    } catch (InterruptedException e) {
      throw new CacheException(e);
    } catch (ExecutionException e) {
      // The future's wrapper exception is dropped, so the CacheException carries the store's own
      // failure.
      throw new CacheException(e.getCause());
    }
  }
  
  private static void shutdownStore(RestartStore<?, ?, ?> store) {
    try {
      store.shutdown();
    } catch (InterruptedException e) {
      throw new CacheException(e);
    }
  }
  
  public static ByteBuffer getTransactionsIdentifier() {
    return toByteBuffer(TRANSACTIONS_IDENTIFIER);
  }
  
  public static ByteBuffer getCacheIdentifier(String cacheName) {
    return toByteBuffer(CACHE_PREFIX + cacheName);
  }
  
  /**
   * Does the provided identifier belong the a cache entry.
   */
  public static boolean isCacheIdentifier(ByteBuffer identifier) {
    // This reads the buffer as UTF-16 chars from its current position, mirroring toByteBuffer.
    return identifier.asCharBuffer().toString().startsWith(CACHE_PREFIX);
  }
  
  public static ByteBuffer getCachePinningIdentifier(String cacheName) {
    return toByteBuffer(PINNING_PREFIX + cacheName);
  }
  
  /**
   * Does the provided identifier belong the a pinning entry.
   */
  public static boolean isPinningIdentifier(ByteBuffer identifier) {
    return identifier.asCharBuffer().toString().startsWith(PINNING_PREFIX);
  }
  
  public static ByteBuffer getWriteBehindIdentifier(String cacheName, int index) {
    return toByteBuffer(WRITE_BEHIND_PREFIX + index + "__" + cacheName);
  }
  
  /**
   * Does the provided identifier belong the a write behind entry.
   */
  public static boolean isWriteBehindIdentifier(ByteBuffer identifier) {
    return identifier.asCharBuffer().toString().startsWith(WRITE_BEHIND_PREFIX);
  }
  
  public static ByteBuffer getSoftLockIdentifier(String cacheName) {
    return toByteBuffer(SOFT_LOCK_PREFIX + cacheName);
  }
  
  /**
   * Does the provided identifier belong the a soft lock entry.
   */
  public static boolean isSoftLockIdentifier(ByteBuffer identifier) {
    return identifier.asCharBuffer().toString().startsWith(SOFT_LOCK_PREFIX);
  }
  
  /**
   * Given a valid cache identifier, extract the cache name
   */
  public static String getCacheNameFor(ByteBuffer identifier) {
    // Prefixes are tried in a fixed order, and any identifier matching none of them throws.
    String stringIdentifier = identifier.asCharBuffer().toString();
    if (isCacheIdentifier(identifier)) {
      return stringIdentifier.substring(CACHE_PREFIX.length());
    } else if (isPinningIdentifier(identifier)) {
      return stringIdentifier.substring(PINNING_PREFIX.length());
    } else if (isSoftLockIdentifier(identifier)) {
      return stringIdentifier.substring(SOFT_LOCK_PREFIX.length());
    } else if (isWriteBehindIdentifier(identifier)) {
      String writeBehindName = stringIdentifier.substring(WRITE_BEHIND_PREFIX.length());
      // The limit of 2 splits only on the first "__" after the prefix. For example,
      // "__writebehind__3__my__cache" has the index "3" and the name "my__cache". If there is no
      // second "__", the identifier is rejected.
      String[] components = writeBehindName.split("__", 2);
      if (components.length == 2) {
        return components[1];
      }
    }
    throw new IllegalArgumentException("Unexpected identifier : " + stringIdentifier);
  }
  
  public static ByteBuffer toByteBuffer(String string) {
    // Allocates two bytes per char. The buffer's position stays at 0 because only the char view
    // advances, so the returned buffer can be read in full right away.
    ByteBuffer buffer = ByteBuffer.allocate(string.length() * 2);
    buffer.asCharBuffer().put(string);
    return buffer;
  }

  /**
   * This is not synchronized and uses cacheStore directly, so the store must already have been
   * constructed.
   */
  public void beginCacheStoreTransaction(boolean synchronous) {
    cacheStore.beginControlledTransaction(synchronous);
  }

  public void commitCacheStoreTransaction() throws TransactionException {
    cacheStore.commitControlledTransaction();
  }
  
  /**
   * Because this and startup hold the same lock, a callback is either run by startup or run here,
   * never missed.
   */
  public synchronized void callbackOnStartupComplete(Runnable callback) {
    if (started) {
      callback.run();
    } else {
      startupCallbacks.add(callback);
    }
  }
  
  /**
   * Hands out ids from a block reserved in the persisted counter. Each new block is reserved and
   * persisted before its ids are used, so after a restart numbering resumes past the last reserved
   * block.
   */
  private static class RestartableElementIdSequence implements LongSequence {
    /**
     * Set by the system property named after this class plus ".elementIdBatchSize", defaulting to
     * 25000.
     */
    private static final long BATCH_SIZE = getBatchSize();
    private final AtomicLong sequence;
    private final String cacheName;
    private final EhcacheRestartability parent;
    private volatile long batchEnd;
    
    RestartableElementIdSequence(EhcacheRestartability parent, String cacheName) {
      this.parent = parent;
      this.cacheName = cacheName;
      this.batchEnd = getNextBatch();
      // The first id is the start of the reserved block. For a fresh cache, batchEnd is 25001 and
      // the first id is 1.
      this.sequence = new AtomicLong(batchEnd - BATCH_SIZE);
    }

    @Override
    public long next() {
      // The increment is lock-free. The lock is taken only when an id reaches the end of the
      // reserved block.
      long next = sequence.getAndIncrement();
      if (next >= batchEnd) {
        synchronized (this) {
          // This loops rather than fetching once, because racing threads may have pushed the
          // counter more than one block past batchEnd. The id to return is already fixed before
          // the loop.
          while (next >= batchEnd) {
            batchEnd = getNextBatch();
          }
        }
      }
      return next;
    }
    
    private long getNextBatch() {
      return parent.getNextElementIdBatch(cacheName, BATCH_SIZE);
    }
    
    private static long getBatchSize() {
      long defaultBatchSize = 25_000;
      return Long.getLong(EhcacheRestartability.class.getName() + ".elementIdBatchSize", defaultBatchSize);
    }
  }
}
