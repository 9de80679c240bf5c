/*
 * Indexes cache elements into a Lucene-based index and answers cache search queries from it.
 * Per-cache CacheResources (key portability and known attribute names) are registered by
 * newSearchStorageEngineListeningFactory, and put and key decoding depend on that entry existing.
 * put turns extractor and dynamic attributes into name/value pairs, keyed by the element's
 * serialized key bytes carried as a string. executeQuery builds an index query and maps each hit
 * back to a key with a lazily resolved value, a grouped row or an aggregate-only result. A
 * clean-shutdown marker file decides at construction whether an existing disk index is wiped or
 * kept for recovery.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheStoreHelper;
import net.sf.ehcache.DiskStorePathManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.search.Attribute;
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
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.StoreQuery;
import net.sf.ehcache.store.TxCopyingCacheStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offheap-storage-capable based SearchManager
 *
 */
@SuppressWarnings("unchecked")
public class LuceneIndexedSearchManager implements SearchManager {
  private static final Logger      LOGGER                        = LoggerFactory.getLogger(LuceneIndexedSearchManager.class);

  // These system properties give access to configuration options of the search index.
  private static final boolean     USE_COMMIT_THREAD             = getProp("useCommitThread", false);
  private static final boolean     USE_RAM_DIR                   = getProp("useRamDir", false);
  private static final boolean     DISABLE_FIELD_COMPRESSION     = getProp("disableLuceneFieldCompression", false);
  private static final int         MAX_CONCURRENT_QUERIES        = getProp("maxConcurrentProperties", 4);
  private static final int         INDEXES_PER_CACHE             = getProp("indexesPerCache", 4);
  private static final int         OFFHEAP_FILESYSTEM_CONCURRENCY = getProp("offHeapFileSystemConcurrency", 4);
  private static final int         OFFHEAP_FILESYSTEM_BLOCK_SIZE = getProp("offHeapFileSystemBlockSize", 8192);
  private static final int         OFFHEAP_FILESYSTEM_PAGE_SIZE  = getProp("offHeapFileSystemPageSize", 256 * 1024);
  /**
   * Unlike the options above, these two default to null when the property is absent, and the
   * constructor then leaves the index configuration's own default in place.
   */
  private static final Integer     MAX_MERGE_THREADS             = getProp("maxLuceneMergeThreads");
  private static final int         MAX_BOOLEAN_CLAUSE_COUNT      = getProp("maxBooleanClauses", 1024);
  private static final Integer     MAX_INDEX_RAM_BUFFER_MB       = getProp("maxRAMBufferPerIndex");

  /**
   * The stored key field: executeQuery asks for it only when keys or values are requested and
   * removes it from the attribute map before building a result.
   */
  private static final Set<String> EXTRA_ATTRS                   = Collections.singleton("__TC_KEY_FIELD");
  private static final Object[]    EMPTY                         = new Object[0];
  private static final ProcessingContext  NULL_CONTEXT           = new NullProcessingContext();

  private final LuceneIndexManager indexManager;

  /**
   * Keyed by cache name. Entries are added by newSearchStorageEngineListeningFactory, removed by
   * destroy and all dropped by shutdown, so put and key decoding fail for a cache after it is
   * destroyed.
   */
  private final ConcurrentMap<String, CacheResources> cacheResources = new ConcurrentHashMap<String, CacheResources>();

  private final static String      CLEAN_SHUTDOWN_MARKER         = ".cleanShutdown";
  private final boolean            useOffheapDirectory;
  private final File               cleanShutdown;
  /**
   * Starts true. It becomes false only when a clean-shutdown marker is found for a disk-based
   * index, and recoveryComplete sets it back.
   */
  private final AtomicBoolean      shouldIndex    = new AtomicBoolean(true);

  /**
   * Standard ctor
   *
   * @param diskStorePathManager disk store path manager
   * @param pageSource page source
   */
  public LuceneIndexedSearchManager(DiskStorePathManager diskStorePathManager, PageSource pageSource) {
    // A non-null page source selects an off-heap directory for the index files; otherwise the
    // index lives on disk under the disk store path.
    this.useOffheapDirectory = pageSource != null;
    Configuration searchConfig = new Configuration(INDEXES_PER_CACHE, MAX_CONCURRENT_QUERIES, useOffheapDirectory, USE_RAM_DIR, USE_COMMIT_THREAD, OFFHEAP_FILESYSTEM_CONCURRENCY, OFFHEAP_FILESYSTEM_BLOCK_SIZE, OFFHEAP_FILESYSTEM_PAGE_SIZE);
    searchConfig.setDoAccessChecks(false);
    searchConfig.setMaxClauseCount(MAX_BOOLEAN_CLAUSE_COUNT);
    searchConfig.setDisableStoredFieldCompression(DISABLE_FIELD_COMPRESSION);
    if (MAX_MERGE_THREADS != null) {
      searchConfig.setMaxMergeThreadCount(MAX_MERGE_THREADS);
    }
    if (MAX_INDEX_RAM_BUFFER_MB != null) {
      searchConfig.setMaxRamBufferSize(MAX_INDEX_RAM_BUFFER_MB);
    }
    File indexDirectory = diskStorePathManager.getFile("search-index");
    this.cleanShutdown = diskStorePathManager.getFile(CLEAN_SHUTDOWN_MARKER);
    try {
      // If the index directory is missing, nothing is wiped or recovered and indexing stays on.
      // Example: no marker file means the last session did not finish shutdown, so the old files
      // are deleted and everything is indexed again.
      if (indexDirectory.isDirectory()) {
        if(!wasShutdownCleanly()) {
          LOGGER.info("Detected un-clean shutdown in the former session. Deleting existing search index files in ["
                      + indexDirectory.getAbsolutePath() + "]");
          Util.cleanDirectory(indexDirectory);
          shouldIndex.set(true);
        } else {
          // For an off-heap index the existing files are not treated as recoverable, so
          // shouldIndex stays true even when the marker exists.
          if(!useOffheapDirectory) {
            LOGGER.info("Detected clean shutdown in the former session. Not attempting search index recovery in ["
                        + indexDirectory.getAbsolutePath() + "]");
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

  public void initAttributeTypeSchema(String cacheName, Map<String, Class<?>> schema) {
    // An empty schema returns early, so no index is created for a cache without search attributes.
    try {
      // first check if there actually is an index configured for the cache
      // this avoids creating a Lucene segment for that, which we otherwise don't really need.
      if (schema.isEmpty()) {
        return;
      } else {
        indexManager.initIndexSchema(cacheName, schema);
      }
    } catch (IndexException e) {
      throw new CacheException("Failed to initialize attribute type schema for cache " + cacheName, e);
    }
  }

  @SuppressWarnings("rawtypes")
  public void startup() {
    try {
      indexManager.init();
    } catch (IOException e) {
      throw new CacheException("Failed to initialize search index", e);
    }
  }

  public void shutdown() {
    // Dropping all cache resources first means any later put or query key decoding for any cache
    // fails until new factories are registered.
    cacheResources.clear();
    try {
      indexManager.shutdown();
      // The marker is written only for disk-based indexes, and only if the index manager shut down
      // without an IndexException; a failed shutdown just logs, so the next start wipes the index.
      if(!useOffheapDirectory) {
        createCleanShutdownFile();
      }
    } catch (IndexException e) {
      LOGGER.warn("Failed to cleanly shutdown index manager", e);
    }
  }

  public void destroy(String cacheName) {
    cacheResources.remove(cacheName);

    try {
      indexManager.destroy(cacheName, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException("Failed to destroy index for cache " + cacheName, e);
    }
  }

  @Override
  public void clear(String cacheName, int segmentId) {
    try {
      indexManager.clear(cacheName, segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  public boolean shouldIndex() {
    return shouldIndex.get();
  }

  public void recoveryComplete() {
    // Deleting the marker here means that, if the process dies before the next clean shutdown, the
    // next construction treats the index as unclean and rebuilds it.
    LOGGER
        .info("Search Indices recovered, deleting old clean-shutdown file and resuming normal operation.");
    cleanShutdown.delete();
    shouldIndex.set(true);
  }

  @Override
  public void put(String cacheName, int segmentId, Element element, byte[] serializedKey,
                  Map<String, AttributeExtractor> extractors, DynamicAttributesExtractor dynamicIndexer) {
    // Static extractor attributes come first, then dynamic ones. Null values are skipped in both,
    // so an attribute that is null for this element is absent from its index entry.
    List<NVPair> attrs = new ArrayList<NVPair>(extractors.size());

    for (Map.Entry<String, AttributeExtractor> extractor : extractors.entrySet()) {
      String name = extractor.getKey();
      Object value = extractor.getValue().attributeFor(element, name);

      if (value != null) {
        attrs.add(AbstractNVPair.createNVPair(name, value));
      }
    }

    Map<String, ? extends Object> dynamicAttrs = DynamicSearchChecker.getSearchAttributes(element, extractors.keySet(), dynamicIndexer);

    for (Map.Entry<String,? extends Object> entry : dynamicAttrs.entrySet()) {
      if (entry.getValue() != null) {
        attrs.add(AbstractNVPair.createNVPair(entry.getKey(), entry.getValue()));
      }
    }

    // The lookup happens after extraction, so a cache without registered resources still runs its
    // extractors before failing.
    CacheResources cr = cacheResources.get(cacheName);
    if (cr == null) {
      throw new IllegalStateException("Missing cache resources for cache " + cacheName);
    }

    // Dynamic attribute names are remembered so getSearchAttributes reports them as well as the
    // configured ones; the map keeps names only, and a name stays known after its element is
    // removed.
    for(String attrName : dynamicAttrs.keySet()) {
      cr.knownSearchAttributes.put(attrName, new Attribute<Object>(attrName));
    }

    try {
      // The element id stored as the ValueID is what the lazy value lookup in executeQuery later
      // compares, to detect that the cached element has since been replaced.
      indexManager.update(cacheName, serializeToString(serializedKey), new ValueID(ElementIdHelper.getId(element)),
          attrs, Collections.EMPTY_LIST, segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  @Override
  public void remove(String cacheName, Object uniqueKey, int segmentId, boolean isRemoval) {
    // Only a real removal from the cache map deletes the index entry; other calls leave the index
    // untouched.
    if(!isRemoval) {
      return; //no-op - not removed from cache map
    }
    try {
      indexManager.remove(cacheName, serializeToString(uniqueKey), segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  @Override
  public Results executeQuery(StoreQuery query, Map<String, AttributeExtractor> attributeExtractors,
      DynamicAttributesExtractor dynIndexer) {
    Cache cache = query.getCache();

    // The key field is fetched for value requests too, because a value is resolved by looking its
    // key up in the cache.
    boolean requestExtraAttrs = query.requestsKeys() || query.requestsValues();

    Set<String> extraAttributes;

    if(requestExtraAttrs) {
      extraAttributes = EXTRA_ATTRS;
    } else {
      extraAttributes = Collections.emptySet();
    }

    StandaloneQueryInterpreter interpreter = new StandaloneQueryInterpreter(extraAttributes);
    interpreter.process(query);

    SearchBuilder.Search search = interpreter.build();

    SearchResult<IndexQueryResult> searchResults;
    try {
      searchResults = indexManager.searchIndex(cache.getName(), -1, -1, search.getQueryStack(),
          false, search.isIncludeValues(), search.getAttributes(), search.getGroupByAttrs(),
          search.getSortAttributes(), search.getAggregatorList(), search.getMaxResults(), -1);
    } catch (IndexException e) {
      throw new SearchException(e.getMessage());
    }

    List<Object> aggregateResults = getAggregateResults(searchResults.getAggregators());

    List<Result> resultList = new ArrayList<Result>(searchResults.getQueryResults().size());

    boolean isGroupBy = !search.getGroupByAttrs().isEmpty();

    for(IndexQueryResult indexResult : searchResults.getQueryResults()) {
      Map<String, Object> attributes = makeAttributeMap(indexResult.getAttributes());

      BaseResult result = null;

      if(!isGroupBy) {
        final Object key;

        if(requestExtraAttrs) {
          String serializedKey = (String) attributes.remove("__TC_KEY_FIELD");
          key = deserializeFromString(cache.getName(), serializedKey);
        } else {
          key = null;
        }

        // With a positive result limit, attributes the query did not name are dropped from each
        // row.
        if(search.getMaxResults() > 0) {
          //user requested only specific set of attributes back
          //filter out all of the other attributes
          attributes.keySet().retainAll(search.getAttributes());
        }

        // This leaves the loop entirely, not just this hit: if the first hit has no attributes and
        // no key was requested, no rows are produced and only the aggregate-only result below can
        // be added.
        if(attributes.isEmpty() && !requestExtraAttrs) {
          //special case of no attribute results but a positive count
          //queries with no results (maxResults == 0) will have an AggregateOnlyResult
          break;
        }

        NonGroupedQueryResult queryRes = (NonGroupedQueryResult) indexResult;

        final ValueID value = queryRes.getValue();

        result = new ResultImpl(key, value, query, attributes, EMPTY) {
          private volatile Object resolvedValue;

          @Override
          protected Object basicGetValue() {
            // Double-checked locking on a volatile field: the value is fetched from the cache once
            // and reused, while concurrent callers wait for the first fetch. A null result is not
            // cached, so a later call looks the key up again.
            Object rv = resolvedValue;

            if (rv != null) { return rv; }

            synchronized(this) {
              rv = resolvedValue;
              if (rv != null) { return rv; }

              ValueID vid = (ValueID)super.basicGetValue();

              CacheStoreHelper cacheStoreHelper = new CacheStoreHelper(cache);
              Store store = cacheStoreHelper.getStore();
              Element e;

              // A transaction-bound store exposes the old element; other stores are read through the cache
              if (store instanceof TxCopyingCacheStore) {
                e = ((TxCopyingCacheStore)store).getOldElement(key);
              } else {
                e = cache.getQuiet(key);
              }

              // The value is returned only if the current element still has the id that was
              // indexed; a replaced element gives null instead of a value the query never matched.
              if (e != null && ElementIdHelper.getId(e) == vid.toLong()) {
                rv = e.getObjectValue();
                resolvedValue = rv;
                return rv;
              }
              return null;
            }
          }
        };

        result.setAggregateResults(aggregateResults);
      } else {
        // A negative limit means no cap. Example: with a limit of 2, the third group hit finds two
        // results already in the list and stops, and a limit of 0 stops before the first group.
        if(search.getMaxResults() >= 0) {
          if(resultList.size() == search.getMaxResults()) {
            break;
          }
        }

        GroupedQueryResult queryRes = (GroupedQueryResult) indexResult;

        //aggregate results are already in search result but the resulting attributes are less specific
        //for group by queries
        aggregateResults = getAggregateResults(queryRes.getAggregators());

        result = new GroupedResultImpl(query, attributes, EMPTY,
            aggregateResults, makeAttributeMap(queryRes.getGroupedAttributes()));
      }

      resultList.add(result);
    }

    // When criteria matched but no row was produced, a single AggregateOnlyResult still carries
    // the aggregate values, for example a count query with no attributes requested.
    if(searchResults.isAnyCriteriaMatch() && resultList.isEmpty() && !aggregateResults.isEmpty()) {
      BaseResult aggOnly = new AggregateOnlyResult(query);
      aggOnly.setAggregateResults(aggregateResults);
      resultList.add(aggOnly);
    }

    return new ResultsImpl(resultList, query.requestsKeys(), query.requestsValues(),
        !query.requestedAttributes().isEmpty(), searchResults.isAnyCriteriaMatch() && !aggregateResults.isEmpty());
  }

  /**
   * Returns one value per aggregator, in the order the search returned them.
   */
  private static List<Object> getAggregateResults(List<Aggregator> aggregators) {
    if(aggregators.isEmpty()) { return Collections.emptyList(); }

    List<Object> list = new ArrayList<Object>(aggregators.size());

    for(Aggregator aggregator : aggregators) {
      list.add(aggregator.getResult());
    }

    return list;
  }

  /**
   * Duplicate names collapse to the last pair seen.
   */
  private static Map<String, Object> makeAttributeMap(Collection<NVPair> attributes) {
    Map<String, Object> map = new HashMap<String, Object>(attributes.size());

    for(NVPair pair : attributes) {
      map.put(pair.getName(), pair.getObjectValue());
    }

    return map;
  }

  /**
   * One CacheResources instance is shared by every storage engine of a cache. A repeated call must
   * pass the same keyPortability instance, compared by identity, or an AssertionError is thrown.
   */
  public <T extends ListenableStorageEngine<Serializable, Element>> Factory<T> newSearchStorageEngineListeningFactory(Factory<T> storageEngineFactory, Portability<Serializable> keyPortability, final CacheConfiguration cacheConfiguration) {
    String cacheName = cacheConfiguration.getName();
    CacheResources cr = new CacheResources(keyPortability, cacheConfiguration);
    CacheResources prev = cacheResources.putIfAbsent(cacheName, cr);
    if(prev != null) {
      if(prev.getKeyPortability() != keyPortability) {
        throw new AssertionError("Observed more than one keyPortability for cache " + cacheName);
      }
      cr = prev;
    }

    final CacheResources finalCr = cr;

    return new Factory<T>() {
      @Override
      public T newInstance() {
        T storageEngine = storageEngineFactory.newInstance();
        // Each engine gets the next segment id from the shared sequence, so a cache's engines are
        // numbered 0, 1, 2 and so on in creation order.
        storageEngine.registerListener(new SearchStorageEngineListener(LuceneIndexedSearchManager.this, cacheConfiguration, finalCr.getNextSegmentId()));
        return storageEngine;
      }};
  }

  @Override
  public Set<net.sf.ehcache.search.Attribute> getSearchAttributes(String cacheName) {
    CacheResources cr = cacheResources.get(cacheName);

    if(cr == null) {
      return Collections.emptySet();
    } else {
      return new HashSet<net.sf.ehcache.search.Attribute>(cr.knownSearchAttributes.values());
    }
  }

  private static class CacheResources {
    /**
     * Counts segments handed out by getNextSegmentId; getAndIncrement keeps ids unique across
     * threads.
     */
    private final AtomicInteger segmentIdSequence = new AtomicInteger();
    private final Portability<Serializable> keyPortability;
    private final ConcurrentMap<String, net.sf.ehcache.search.Attribute> knownSearchAttributes;

    private CacheResources(Portability<Serializable> keyPortability, CacheConfiguration cfg) {
      this.keyPortability = keyPortability;

      // Seeded with the configured search attributes; put adds dynamic attribute names later.
      knownSearchAttributes = new ConcurrentHashMap<String, net.sf.ehcache.search.Attribute>(cfg.getSearchAttributes().size());

      for(SearchAttribute sa : cfg.getSearchAttributes().values()) {
        knownSearchAttributes.put(sa.getName(), new Attribute<Object>(sa.getName()));
      }
    }

    private Portability<Serializable> getKeyPortability() {
      return keyPortability;
    }

    private int getNextSegmentId() {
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
    // Boolean.parseBoolean accepts "true" in any case; any other text gives false, not the
    // default.
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    String val = System.getProperty(sysProp);
    if(val != null) {
      return Boolean.parseBoolean(val.trim());
    } else {
      return defaultValue;
    }
  }

  private static int getProp(String prop, int defaultValue) {
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    // Integer.getInteger falls back to the default when the property is missing or not a valid
    // decimal integer.
    return Integer.getInteger(sysProp, defaultValue);
  }

  private static Integer getProp(String prop) {
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    // Returns null when the property is missing or unparsable, which the constructor treats as
    // "leave unset".
    return Integer.getInteger(sysProp);
  }

  /**
   * Maps each byte to the char with the same unsigned value, 0 to 255, so the key can be stored as
   * a string field. Example: byte -1 becomes char 255. Throws ClassCastException if the key is not
   * a byte array.
   */
  private static String serializeToString(Object key) {
    byte[] buf = (byte[])key;
    StringBuilder sb = new StringBuilder(buf.length);
    for(byte b : buf) {
      sb.append((char)(b & 0xff));
    }
    return sb.toString();
  }

  /**
   * Reverses serializeToString by keeping the low eight bits of each char. Example: char 255
   * becomes byte -1, so round trips are lossless. The bytes are then decoded with the cache's key
   * portability.
   */
  private Serializable deserializeFromString(String cacheName, String serializedKey) {
    char[] buf = serializedKey.toCharArray();
    byte[] dest = new byte[buf.length];

    int i = 0;
    for(char c : buf) {
      dest[i++] = (byte) (c & 0xff);
    }

    // Fails with a NullPointerException if the cache's resources were removed by destroy or
    // shutdown.
    return cacheResources.get(cacheName).getKeyPortability().decode(ByteBuffer.wrap(dest));
  }

}
