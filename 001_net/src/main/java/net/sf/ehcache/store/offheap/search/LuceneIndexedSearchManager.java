package net.sf.ehcache.store.offheap.search;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.util.Factory;
import com.symelia.search.AbstractNVPair;
import com.symelia.search.Configuration;
import com.symelia.search.GroupedQueryResult;
import com.symelia.search.IndexException;
import com.symelia.search.IndexQueryResult;
import com.symelia.search.LuceneIndexManager;
import com.symelia.search.NVPair;
import com.symelia.search.NonGroupedQueryResult;
import com.symelia.search.NullProcessingContext;
import com.symelia.search.ProcessingContext;
import com.symelia.search.SearchBuilder;
import com.symelia.search.SearchResult;
import com.symelia.search.Util;
import com.symelia.search.ValueID;
import com.symelia.search.aggregator.Aggregator;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.DiskStorePathManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.search.impl.AggregateOnlyResult;
import net.sf.ehcache.search.impl.BaseResult;
import net.sf.ehcache.search.impl.DynamicSearchChecker;
import net.sf.ehcache.search.impl.GroupedResultImpl;
import net.sf.ehcache.search.impl.ResultImpl;
import net.sf.ehcache.search.impl.ResultsImpl;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.StoreQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search manager that keeps one Lucene index per cache, fed by storage-engine listeners and
 * queried through StandaloneQueryInterpreter.
 */
public class LuceneIndexedSearchManager implements SearchManager {
  private static final Logger                             LOGGER               = LoggerFactory.getLogger(LuceneIndexedSearchManager.class);

  /**
   * Each tunable reads a system property named after this class plus the suffix, falling back to
   * the default given here.
   */
  private static final boolean USE_COMMIT_THREAD            = getProp("useCommitThread", false);
  private static final boolean USE_RAM_DIR                  = getProp("useRamDir", false);
  private static final boolean DISABLE_FIELD_COMPRESSION    = getProp("disableLuceneFieldCompression", true);

  private static final int     MAX_CONCURRENT_QUERIES       = getProp("maxConcurrentProperties", 4);
  private static final int     INDEXES_PER_CACHE            = getProp("indexesPerCache", 4);

  private static final int OFFHEAP_FILESYSTEM_CONCURRENCY = getProp("offHeapFileSystemConcurrency", 4);
  private static final int OFFHEAP_FILESYSTEM_BLOCK_SIZE = getProp("offHeapFileSystemBlockSize", 8192);
  private static final int OFFHEAP_FILESYSTEM_PAGE_SIZE = getProp("offHeapFileSystemPageSize", 256 * 1024);

  /**
   * Left null when the property is unset, so the constructor keeps the index manager's own
   * merge-thread default.
   */
  private static final Integer MAX_MERGE_THREADS = getProp("maxLuceneMergeThreads");

  private static final int MAX_BOOLEAN_CLAUSE_COUNT = getProp("maxBooleanClauses", 1024);

  /**
   * Extra attribute asked of the index so that each hit carries its serialized key; executeQuery
   * removes it again before building results.
   */
  private static final Set<String>             EXTRA_ATTRS = Collections.singleton("__TC_KEY_FIELD");
  private static final Object[]                        EMPTY = new Object[0];
  private static final ProcessingContext          NULL_CONTEXT = new NullProcessingContext();

  private final LuceneIndexManager indexManager;
  private final ConcurrentMap<String, CacheResources> cacheResources = new ConcurrentHashMap<String, CacheResources>();

  private static final String CLEAN_SHUTDOWN_MARKER = ".cleanShutdown";
  private final boolean useOffheapDirectory;
  private final File cleanShutdown;
  private final AtomicBoolean shouldIndex = new AtomicBoolean(true);

  /**
   * A null pageSource selects a file-based index directory; a non-null one puts the index in
   * off-heap memory.
   */
  public LuceneIndexedSearchManager(DiskStorePathManager diskStorePathManager, PageSource pageSource) {
    useOffheapDirectory = pageSource != null;
    Configuration searchConfig = new Configuration(INDEXES_PER_CACHE, MAX_CONCURRENT_QUERIES, useOffheapDirectory, USE_RAM_DIR, USE_COMMIT_THREAD, OFFHEAP_FILESYSTEM_CONCURRENCY, OFFHEAP_FILESYSTEM_BLOCK_SIZE, OFFHEAP_FILESYSTEM_PAGE_SIZE);
    searchConfig.setDoAccessChecks(false); // do NOT perform access checks in ehcache
    searchConfig.setMaxClauseCount(MAX_BOOLEAN_CLAUSE_COUNT);
    searchConfig.setDisableStoredFieldCompression(DISABLE_FIELD_COMPRESSION);
    if (MAX_MERGE_THREADS != null) {
      searchConfig.setMaxMergeThreadCount(MAX_MERGE_THREADS);
    }
    File indexDirectory = diskStorePathManager.getFile("search-index");
    cleanShutdown = diskStorePathManager.getFile(CLEAN_SHUTDOWN_MARKER);
    try {
      if (indexDirectory.isDirectory()) {
        // A missing marker means the last session did not finish shutdown, so the index on disk
        // may not match the store and is wiped and rebuilt.
        if (!wasShutdownCleanly()) {
          LOGGER.info("Detected un-clean shutdown in the " +
              "former session. Deleting existing search index files in ["+ indexDirectory.getAbsolutePath() + "]");
          Util.cleanDirectory(indexDirectory);
          shouldIndex.set(true);
        } else {
          // Off-heap indexes are not kept across restarts, so they are rebuilt even after a clean
          // shutdown; only the on-heap index is reused.
          if (!useOffheapDirectory) {
            // Not the first startup of onHeap search engine, so we don't need to rebuild the indexes
            LOGGER.info("Detected clean shutdown in the former session. Not attempting search index recovery in ["+ indexDirectory.getAbsolutePath() + "]");
            // Listeners skip indexing until recoveryComplete is called, since the existing index
            // already holds the recovered entries.
            shouldIndex.set(false);
          }
        }
      }
    } catch (IOException e) {
      throw new CacheException(e);
    }
    if (useOffheapDirectory) {
      indexManager = new LuceneIndexManager(indexDirectory, false, new Slf4jLoggerFactory(), searchConfig, pageSource);
    } else {
      indexManager = new LuceneIndexManager(indexDirectory, false, new Slf4jLoggerFactory(), searchConfig);
    }
  }

  public void startup() {
    try {
      indexManager.init();
    } catch (IOException e) {
      throw new CacheException("Failed to initialize search index", e);
    }
  }

  /**
   * The marker is written only after the index manager has shut down, so a crash midway leaves no
   * marker and forces a rebuild next start.
   */
  public void shutdown() {
    cacheResources.clear();
    indexManager.shutdown();
    if (!useOffheapDirectory) {
      createCleanShutdownFile();
    }
  }

  public void destroy(String cacheName) {
    this.cacheResources.remove(cacheName);
    this.indexManager.destroy(cacheName, NULL_CONTEXT);
  }

  public void clear(String cacheName, int segmentId) {
    try {
      indexManager.clear(cacheName, segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  /**
   * Indicates we should continue rebuilding indexes
   */
  public boolean shouldIndex() {
    return shouldIndex.get();
  }

  /**
   *  Invoked when the recovery of search indexes is completed
   */
  public void recoveryComplete() {
    LOGGER.info("Search Indices recovered, deleting old clean-shutdown file and resuming normal operation.");
    cleanShutdown.delete();
    shouldIndex.set(true);
  }

  /**
   * Null attribute values are skipped; dynamic attributes are checked against the static extractor
   * names before being added.
   */
  public void put(String cacheName, int segmentId, Element element, byte[] serializedKey, Map<String, AttributeExtractor> extractors, DynamicAttributesExtractor dynamicIndexer) {
    List<NVPair> attrs = new ArrayList<NVPair>(extractors.size());
    for (Map.Entry<String, AttributeExtractor> extractor : extractors.entrySet()) {
      String name = extractor.getKey();
      Object value = extractor.getValue().attributeFor(element, name);
      if (value != null) {
        attrs.add(AbstractNVPair.createNVPair(name, value));
      }
    }
    Map<String, ? extends Object> dynamicAttrs = DynamicSearchChecker.getSearchAttributes(element, extractors.keySet(), dynamicIndexer);
    for (Map.Entry<String, ? extends Object> entry : dynamicAttrs.entrySet()) {
      attrs.add(AbstractNVPair.createNVPair(entry.getKey(), entry.getValue()));
    }
    try {
      // The element id is stored as the value so a later lookup can tell whether the cached
      // element has been replaced since indexing.
      indexManager.update(cacheName, serializeToString(serializedKey), new ValueID(ElementIdHelper.getId(element)), attrs, Collections.<String>emptyList(), segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  /**
   * Only real removals touch the index; frees that are not removals leave the entry indexed.
   */
  public void remove(String cacheName, Object uniqueKey, int segmentId, boolean isRemoval) {
    if (!isRemoval) {
      return;
    }
    try {
      indexManager.remove(cacheName, serializeToString(uniqueKey), segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  public Results executeQuery(String cacheName, StoreQuery query, Map<String, AttributeExtractor> attributeExtractors) {
    Cache cache = query.getCache();
    boolean requestExtraAttrs = query.requestsKeys() || query.requestsValues();
    Set<String> extraAttributes;
    if (requestExtraAttrs) {
        extraAttributes = EXTRA_ATTRS;
    } else {
        extraAttributes = Collections.emptySet();
    }
    StandaloneQueryInterpreter interpreter = new StandaloneQueryInterpreter(extraAttributes);
    interpreter.process(query);
    SearchBuilder.Search search = interpreter.build();

    SearchResult<IndexQueryResult> searchResults;
    try {
      searchResults = indexManager.searchIndex(cacheName, search.getQueryStack(), false, search.isIncludeValues(), search.getAttributes(), search.getGroupByAttrs(), search.getSortAttributes(), search.getAggregatorList(), search.getMaxResults());
    } catch (IndexException e) {
      // Only the message is kept; the IndexException cause is not attached.
      throw new SearchException(e.getMessage());
    }

    List<Object> aggregateResults = getAggregateResults(searchResults.getAggregators());


    List<Result> resultList = new ArrayList<Result>(searchResults.getQueryResults().size());
    boolean isGroupBy = !search.getGroupByAttrs().isEmpty();
    for (IndexQueryResult indexResult : searchResults.getQueryResults()){
      Map<String, Object> attributes = makeAttributeMap(indexResult.getAttributes());
      final BaseResult result;

      if (!isGroupBy) {
        final Object key;
        if (requestExtraAttrs) {
          String serializedKey = (String) attributes.remove("__TC_KEY_FIELD");
          key = deserializeFromString(cacheName, serializedKey);
        } else {
          key = null;
        }
        final NonGroupedQueryResult queryRes = (NonGroupedQueryResult)indexResult;
        final ValueID value = (ValueID)queryRes.getValue();

        // The value is loaded lazily from the cache and cached after the first successful lookup,
        // using double-checked locking on the volatile field.
        result = new ResultImpl(key, value, query, attributes, EMPTY) {

          private volatile Object resolvedValue;

          @Override
          protected Object basicGetValue() {
            Object rv = resolvedValue;
            if (rv != null) {
              return rv;
            }
            synchronized (this) {
              rv = resolvedValue;
              if (rv != null) {
                return rv;
              }
              ValueID vid = (ValueID) super.basicGetValue();
              Element e = cache.getQuiet(key);
              // An id mismatch means the key now maps to a newer element than the one matched, so
              // null is returned and nothing is cached, letting a later call retry.
              if (e != null && ElementIdHelper.getId(e) == vid.toLong()) {
                rv = e.getObjectValue();
                resolvedValue = rv;
                return rv;
              } else {
                // the element has changed (or is gone); return null
                return null;
              }
            }
          }
        };
        result.setAggregateResults(aggregateResults);
      } else {
        // For group-by results the limit is applied here; a negative maxResults means no limit.
        if (search.getMaxResults() >= 0 && resultList.size() == search.getMaxResults()) {
          // limit number of results for group by case
          break;
        }

        final GroupedQueryResult queryRes = (GroupedQueryResult)indexResult;
        // Each group replaces the shared aggregate list with its own, so the check after the loop
        // sees the last group's aggregates.
        aggregateResults = getAggregateResults(queryRes.getAggregators());
        result = new GroupedResultImpl(query, attributes, EMPTY, aggregateResults, makeAttributeMap(((GroupedQueryResult)indexResult).getGroupedAttributes()));
      }

      resultList.add(result);
    }

    // A query with only aggregators and matches yields no rows, so one synthetic row carries the
    // aggregate values.
    if (searchResults.isAnyCriteriaMatch() && searchResults.getQueryResults().isEmpty() && !aggregateResults.isEmpty()) {
      // aggregator only
      BaseResult aggOnly = new AggregateOnlyResult(query);
      aggOnly.setAggregateResults(aggregateResults);

      resultList.add(aggOnly);
    }

    ResultsImpl rv = new ResultsImpl(resultList, query.requestsKeys(), query.requestsValues(), !query.requestedAttributes().isEmpty(), searchResults.isAnyCriteriaMatch() && !aggregateResults.isEmpty());
    return rv;
  }


  private static List<Object> getAggregateResults(List<Aggregator> aggregators) {
    if (aggregators.isEmpty()) {
      return Collections.emptyList();
    }
    List<Object> list = new ArrayList<Object>(aggregators.size());
    for (Aggregator aggregator : aggregators) {
      list.add(aggregator.getResult());
    }
    return list;
  }

  private static Map<String, Object> makeAttributeMap(Collection<NVPair> attributes) {
    Map<String, Object> map =  new HashMap<String, Object>(attributes.size());
    for (NVPair pair : attributes) {
      map.put(pair.getName(), pair.getObjectValue());
    }
    return map;
  }


  /**
   * Every storage engine the returned factory creates gets its own segment id from a per-cache
   * sequence, starting at 0.
   */
  public <T extends ListenableStorageEngine<Serializable, Element>> Factory<T> newSearchStorageEngineListeningFactory(final Factory<T> storageEngineFactory, Portability<Serializable> keyPortability, final CacheConfiguration cacheConfiguration) {
    final String cacheName = cacheConfiguration.getName();
    CacheResources cr = new CacheResources(keyPortability);
    CacheResources prev = cacheResources.putIfAbsent(cacheName, cr);
    if (prev != null) {
      // Keys of one cache must all decode with a single portability, since deserializeFromString
      // looks it up by cache name.
      if (prev.getKeyPortability() != keyPortability) {
        throw new AssertionError("Observed more than one keyPortability for cache " + cacheName);
      }
      cr = prev;
    }
    final CacheResources finalCr = cr;

    return new Factory<T>() {
      public T newInstance() {
        T storageEngine = storageEngineFactory.newInstance();
        storageEngine.registerListener(new SearchStorageEngineListener<Serializable>(LuceneIndexedSearchManager.this, cacheConfiguration, finalCr.getNextSegmentId()));
        return storageEngine;
      }
    };
  }

  private static class CacheResources {
    private final AtomicInteger segmentIdSequence = new AtomicInteger();
    private final Portability<Serializable> keyPortability;

    CacheResources(Portability<Serializable> keyPortability) {
      this.keyPortability = keyPortability;
    }

    Portability<Serializable> getKeyPortability() {
      return keyPortability;
    }

    int getNextSegmentId() {
      return segmentIdSequence.getAndIncrement();
    }
  }


  private boolean wasShutdownCleanly() {
    return cleanShutdown.exists();
  }

  private void createCleanShutdownFile() {
    try {
      LOGGER.info("Creating clean-shutdown file in [" + cleanShutdown.getAbsolutePath() + "]");
      cleanShutdown.createNewFile();
    } catch (IOException e) {
      throw new CacheException("Failed to create the clean-shutdown file " + e);
    }
  }

  private static boolean getProp(String prop, boolean defaultValue) {
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    String val = System.getProperty(sysProp);
    if (val != null) {
        return Boolean.parseBoolean(val.trim());
    } else {
        return defaultValue;
    }
  }

  private static int getProp(String prop, int defaultValue) {
      String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
      return Integer.getInteger(sysProp, defaultValue);
  }

  private static Integer getProp(String prop) {
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    return Integer.getInteger(sysProp);
  }

  /**
   * Maps each byte to one char in 0..255, so the string has one char per byte and converts back
   * losslessly; e.g. byte -1 becomes char 255.
   */
  private static String serializeToString(Object key) {
    final byte[] buf = (byte[]) key;
    final StringBuilder sb = new StringBuilder(buf.length);
    for (byte b : buf) {
        sb.append((char)(b & 0xFF));
    }
    return sb.toString();
  }
  
  /**
   * Reverses serializeToString by keeping the low 8 bits of each char; the cache must have been
   * registered through newSearchStorageEngineListeningFactory.
   */
  private Serializable deserializeFromString(String cacheName, final String serializedKey) {
    final char[] buf = serializedKey.toCharArray();
    byte[] dest = new byte[buf.length];
    int i = 0;
    for (char c : buf) {
        dest[i++] = (byte)(c & 0xFF);
    }
    return this.cacheResources.get(cacheName).getKeyPortability().decode(ByteBuffer.wrap(dest));
  }    
}
