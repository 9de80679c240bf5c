/*
 * Builds disk-backed off-heap stores for a cache: either a store over a data file that is deleted
 * when the JVM exits, or a persistent store that reuses an existing data file and index file when
 * it can. Both entry points require the cache to belong to a cache manager. They resolve file
 * paths through that manager's disk store path manager, attach an eviction statistics observer,
 * and wrap any IOException in a CacheException. The persistent path checks the timestamp stored in
 * the index file against the data file and falls back to a fresh store when the index is stale or
 * cannot be read. createBackingMap and recoverBackingMap assemble the same parts: a mapped page
 * source over the data file, a disk write pool, and a storage engine factory that the search
 * manager may wrap, all feeding the clock-cache map.
 */
package net.sf.ehcache.store.offheap.disk;

import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.persistent.PersistentPortability;
import com.symelia.offheapstore.disk.storage.FileBackedStorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.CacheOperationOutcomes;
import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.DiskStorePathManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.statistics.StatisticBuilder;
import net.sf.ehcache.store.offheap.configuration.ExplicitDiskConfiguration;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;
import net.sf.ehcache.store.offheap.portability.PersistentEhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.PersistentEhcacheKeyPortability;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.statistics.observer.OperationObserver;

import static java.lang.Math.min;

/**
 * {@link net.sf.ehcache.store.Store} factory for off-heap storage that is backed by disk storage.
 */
public class OffHeapDiskStoreFactory {
  private static final Logger LOGGER = LoggerFactory.getLogger(OffHeapDiskStoreFactory.class);

  /**
   * Create an {@link OffHeapDiskStore} for the {@code Cache} provided.
   */
  public static OffHeapDiskStore create(Cache cache, Pool onDiskPool, LuceneIndexedSearchManager searchManager) {
    CacheManager manager = cache.getCacheManager();
    // The data file path comes from the manager's disk store path manager, so a cache without a
    // manager cannot get a disk store.
    if (manager == null) {
      throw new CacheException(cache.getName() + " Cache: Could not create disk store. " +
          "Cache must belong to a cache manager to create diskstore.");
    }
    // The observer is registered under the name "eviction" in the cache's statistics and passed
    // down to the map, which records each eviction through it.
    OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver = StatisticBuilder.operation(CacheOperationOutcomes.EvictionOutcome.class)
        .of(cache).named("eviction").build();

    CacheConfiguration config = cache.getCacheConfiguration();
    EhcachePersistentConcurrentOffHeapClockCache map;
    File dataFile;
    try {
      dataFile = manager.getDiskStorePathManager().getFile(cache.getName(), ".data");
      // The data file is registered for deletion at normal JVM exit, so this store keeps nothing
      // across restarts.
      dataFile.deleteOnExit();
      ExplicitDiskConfiguration diskConfig = ExplicitDiskConfiguration.createFor(cache.getName());
      // This is the create path, so the map starts over a new page source rather than reading any
      // existing index.
      map = createBackingMap(dataFile, cache.getCacheEventNotificationService(), evictionObserver, config, diskConfig, searchManager);
    } catch (IOException e) {
      throw new CacheException("Failed to create disk store", e);
    }
    // The store and the map get the same event notification service, so map-level evictions and
    // store-level events reach the same listeners.
    return new OffHeapDiskStore(dataFile, map, cache.getCacheEventNotificationService(), onDiskPool, cache, searchManager);
  }

  /**
   * Create an {@link net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore} for the {@code Cache} provided.
   */
  public static OffHeapPersistentDiskStore createPersistent(Ehcache cache, Pool onDiskPool, LuceneIndexedSearchManager searchManager) {
    CacheManager manager = cache.getCacheManager();
    if (manager == null) {
      throw new CacheException(cache.getName() + " Cache: Could not create disk store. " +
          "Cache must belong to a cache manager to create diskstore.");
    }
    OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver = StatisticBuilder.operation(CacheOperationOutcomes.EvictionOutcome.class)
        .of(cache).named("eviction").build();

    DiskStorePathManager diskStorePathManager = manager.getDiskStorePathManager();
    // The data file and the index file share the cache name and differ only in suffix, so each
    // pair belongs to exactly one cache.
    File dataFile = diskStorePathManager.getFile(cache.getName(), ".data");
    File indexFile = diskStorePathManager.getFile(cache.getName(), ".index");

    try {
      ExplicitDiskConfiguration diskConfig = ExplicitDiskConfiguration.createFor(cache.getName());

      // Data under an automatically created directory is never recovered; a fresh store is built
      // even if both files exist.
      if (diskStorePathManager.isAutoCreated()) {
        LOGGER.warn("Data in persistent disk stores is ignored for stores from automatically created directories.\n" +
            "Remove the persistence configuration or resolve the conflicting disk paths in cache configuration.\n" +
            "Deleting data file " + dataFile.getAbsolutePath());
        return createNewPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
      } else if (dataFile.isFile() && indexFile.isFile()) {
        return recoverExistingPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
      } else {
        LOGGER.debug("Missing data and/or index file for {}.  Creating a new empty store.", cache.getName());
        return createNewPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
      }
    } catch (IOException e) {
      throw new CacheException("Failed to create disk store", e);
    }
  }

  /**
   * Creates empty blank files and the backing map for use with persistence, for example when persistence is first configured.
   */
  private static OffHeapPersistentDiskStore createNewPersistent(Ehcache cache, File dataFile, File indexFile, Pool onDiskPool, ExplicitDiskConfiguration diskConfig, OperationObserver<EvictionOutcome> evictionObserver, LuceneIndexedSearchManager searchManager) throws IOException {
    CacheConfiguration config = cache.getCacheConfiguration();
    // Search state kept under the cache name is destroyed before the new map is built, so it is
    // not carried into the fresh store.
    if (searchManager != null) {
      searchManager.destroy(config.getName());
    }
    EhcachePersistentConcurrentOffHeapClockCache map = createBackingMap(dataFile, cache.getCacheEventNotificationService(), evictionObserver, config, diskConfig, searchManager);

    OffHeapPersistentDiskStore offHeapPersistentDiskStore = new OffHeapPersistentDiskStore(dataFile, indexFile, map, cache.getCacheEventNotificationService(), onDiskPool, cache, searchManager);

    // Re-put every element held by the store
    if (onDiskPool.getSize() >= 0) {
      for (Object key : offHeapPersistentDiskStore.getKeys()) {
        offHeapPersistentDiskStore.put(offHeapPersistentDiskStore.getQuiet(key));
      }
    }
    return offHeapPersistentDiskStore;
  }

  private static OffHeapPersistentDiskStore recoverExistingPersistent(Ehcache cache, File dataFile, File indexFile, Pool onDiskPool, ExplicitDiskConfiguration diskConfig, OperationObserver<EvictionOutcome> evictionObserver, LuceneIndexedSearchManager searchManager) throws IOException {
    // Only this stream is closed in the finally block, on every path, including the fallbacks that
    // build a fresh store.
    final FileInputStream fin = new FileInputStream(indexFile);
    try {
      ObjectInputStream input = new ObjectInputStream(fin);
      // The index file begins with the data file timestamp recorded when the index was written;
      // everything after it is read later by recoverBackingMap.
      long dataTimestampFromIndex = input.readLong();
      long dataTimestampFromFile = dataFile.lastModified();

      // Example: if the index records 10000 and the data file was modified at 10500, delta is 500
      // and recovery goes ahead. At 11500, delta is 1500, which is over one second, so a fresh
      // store is built. At 9800 the index is newer, which is accepted.
      long delta = dataTimestampFromFile - dataTimestampFromIndex;
      if (delta < 0) {
        LOGGER.info("The index for data file {} is more recent than the data file itself by {}ms : this is harmless.", dataFile.getName(), - delta);
      } else if (delta > TimeUnit.SECONDS.toMillis(1)) {
        LOGGER.warn("The index for data file {} is out of date by {}ms, probably due to an unclean shutdown. " +
            "Creating a new empty store.", dataFile.getName(), delta);
        // This call sits inside the try block, so if it throws, the catch below makes one more
        // fresh-store attempt.
        return createNewPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
      } else if (delta > 0) {
        LOGGER.info("The index for data file {} is out of date by {}ms, assuming this small delta is a result of the OS/filesystem.", dataFile.getName(), delta);
      }

      CacheConfiguration config = cache.getCacheConfiguration();
      // The same stream is handed on, so recovery continues reading right after the timestamp
      // already consumed.
      EhcachePersistentConcurrentOffHeapClockCache map = recoverBackingMap(input, dataFile, cache.getCacheEventNotificationService(), evictionObserver, config, diskConfig, searchManager);
      return new OffHeapPersistentDiskStore(dataFile, indexFile, map, cache.getCacheEventNotificationService(), onDiskPool, cache, searchManager);
    } catch (Exception e) {
      LOGGER.info("Index file was corrupt. Deleting data file " + dataFile.getAbsolutePath() + ". " + e.getMessage());
      LOGGER.debug("Exception during recovery", e);
      return createNewPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
    } finally {
      fin.close();
    }
  }

  /**
   * Creates a backing map directly usable by a disk store for use with persistence, for example when persistence is
   * first configured.
   */
  public static EhcachePersistentConcurrentOffHeapClockCache createBackingMap(
      File dataFile, RegisteredEventListeners evictionListener,
      OperationObserver<EvictionOutcome> evictionObserver,
      CacheConfiguration cacheConfig,
      ExplicitDiskConfiguration diskConfig, LuceneIndexedSearchManager searchManager) throws IOException {
    LOGGER.info("Creating On Disk Area Using Config\n {}", diskConfig);
    // The create path uses the single-argument page source constructor, while recovery passes
    // false as a second argument.
    MappedPageSource source = new MappedPageSource(dataFile);
    // The write pool gets the smaller of the disk concurrency and the cache's disk access stripes.
    // For example, a concurrency of 16 with 4 stripes gives 4.
    DiskWriteThreadPool writeWorkers = new DiskWriteThreadPool(cacheConfig.getName(), min(diskConfig.getConcurrency(), cacheConfig.getDiskAccessStripes()));
    // The same key portability instance goes to the storage engine and to the search wrapper, so
    // both encode keys alike.
    PersistentPortability<Serializable> keyPortability = new PersistentEhcacheKeyPortability();
    // The final argument is true here, where the recovery path passes false.
    Factory<? extends FileBackedStorageEngine<Serializable, Element>> storageEngineFactory = FileBackedStorageEngine.createFactory(source,
        diskConfig.getSegmentDataPageSize(),
        keyPortability,
            new PersistentEhcacheElementPortability(cacheConfig),
        writeWorkers,
        true);
    // With search enabled, the engine factory is replaced by the search manager's wrapping
    // factory, so every segment engine is created through it.
    if (searchManager != null) {
      storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
    }
    // This constructor takes the disk concurrency directly, while the recovery constructor takes
    // the index stream instead.
    return new EhcachePersistentConcurrentOffHeapClockCache(evictionListener,
        evictionObserver,
        cacheConfig,
        source,
        writeWorkers,
        storageEngineFactory,
        diskConfig.getInitialSegmentTableSize(),
        diskConfig.getConcurrency());
  }

  /**
   * Recovers a backing map directly usable by a disk store from an already created index and data file.
   */
  public static EhcachePersistentConcurrentOffHeapClockCache recoverBackingMap(
      ObjectInput input, File dataFile, RegisteredEventListeners evictionListener,
      OperationObserver<EvictionOutcome> evictionObserver,
      CacheConfiguration cacheConfig,
      ExplicitDiskConfiguration diskConfig, LuceneIndexedSearchManager searchManager) throws IOException {
    MappedPageSource source = new MappedPageSource(dataFile, false);

    // If an IOException escapes while the map is assembled, the page source opened above is closed
    // before the exception is rethrown.
    try {
      DiskWriteThreadPool writeWorkers = new DiskWriteThreadPool(cacheConfig.getName(), min(diskConfig.getConcurrency(), cacheConfig.getDiskAccessStripes()));
      PersistentPortability<Serializable> keyPortability = new PersistentEhcacheKeyPortability();
      Factory<? extends FileBackedStorageEngine<Serializable, Element>> storageEngineFactory = FileBackedStorageEngine.createFactory(source, diskConfig.getSegmentDataPageSize(), keyPortability,
                      new PersistentEhcacheElementPortability(cacheConfig),
              writeWorkers, false);
      if (searchManager != null) {
        storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
      }

      // The constructor reads from the index stream first, and bootstrap then reads further from
      // the same stream. Their order must match the order the index was written in.
      EhcachePersistentConcurrentOffHeapClockCache map = new EhcachePersistentConcurrentOffHeapClockCache(input, evictionListener,
          evictionObserver,
          cacheConfig,
          source,
          writeWorkers,
          storageEngineFactory,
          diskConfig.getInitialSegmentTableSize());
      map.bootstrap(input);
      return map;
    } catch (IOException e) {
      source.close();
      throw e;
    }
  }
}
