/* Stand-in for the cache core's MemoryStore: the heap store over a SelectableConcurrentHashMap bounded by maxEntriesLocalHeap, with its backing factory and its index-free search manager, which scans the elements. */
package net.sf.ehcache.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheConfigurationListener;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolParticipant;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Between;
import net.sf.ehcache.search.expression.ComparableValue;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.GreaterThan;
import net.sf.ehcache.search.expression.GreaterThanOrEqual;
import net.sf.ehcache.search.expression.ILike;
import net.sf.ehcache.search.expression.InCollection;
import net.sf.ehcache.search.expression.IsNull;
import net.sf.ehcache.search.expression.LessThan;
import net.sf.ehcache.search.expression.LessThanOrEqual;
import net.sf.ehcache.search.expression.NotEqualTo;
import net.sf.ehcache.search.expression.NotILike;
import net.sf.ehcache.search.expression.NotNull;
import net.sf.ehcache.search.expression.Or;
import net.sf.ehcache.search.impl.AggregateOnlyResult;
import net.sf.ehcache.search.impl.BaseQueryInterpreter;
import net.sf.ehcache.search.impl.BaseResult;
import net.sf.ehcache.search.impl.DynamicSearchChecker;
import net.sf.ehcache.search.impl.GroupedResultImpl;
import net.sf.ehcache.search.impl.ResultImpl;
import net.sf.ehcache.search.impl.ResultsImpl;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;
import net.sf.ehcache.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Heap store. The backing map comes from a BackingFactory, holds at most the cache's
 * maxEntriesLocalHeap elements (0 means no bound) and follows later changes of it.
 */
public class MemoryStore extends AbstractStore implements CacheConfigurationListener, Store {

  private static final int CONCURRENCY = 16;

  protected final SelectableConcurrentHashMap map;
  private final Ehcache cache;
  private final PoolAccessor poolAccessor;
  private volatile Status status;

  protected MemoryStore(Ehcache cache, Pool pool, BackingFactory factory, SearchManager searchManager) {
    super(searchManager, cache.getName());
    this.cache = cache;
    this.poolAccessor = pool.createPoolAccessor(new Participant(), SizeOfPolicyConfiguration.resolveMaxDepth(cache),
        SizeOfPolicyConfiguration.resolveBehavior(cache) == SizeOfPolicyConfiguration.MaxDepthExceededBehavior.ABORT);
    int capacity = (int) Math.min(Integer.MAX_VALUE, cache.getCacheConfiguration().getMaxEntriesLocalHeap());
    this.map = factory.newBackingMap(poolAccessor, CONCURRENCY, capacity, cache.getCacheEventNotificationService());
    this.status = Status.STATUS_ALIVE;
  }

  /**
   * A heap store for the cache, wrapped for copies when its configuration asks for them.
   */
  public static Store create(Ehcache cache, Pool pool) {
    BruteForceSearchManager searchManager = new BruteForceSearchManager();
    MemoryStore memoryStore = new MemoryStore(cache, pool, new BasicBackingFactory(), searchManager);
    CacheConfiguration config = cache.getCacheConfiguration();
    config.addConfigurationListener(memoryStore);
    Store store = CopyingCacheStore.wrapIfCopy(memoryStore, config);
    searchManager.setMemoryStore(store);
    return store;
  }

  public boolean put(Element element) throws CacheException {
    return element != null && map.put(element.getObjectKey(), element, 0) == null;
  }

  /**
   * Stores the element and calls the writer under the key's write lock.
   */
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
    Lock lock = map.lockFor(element.getObjectKey()).writeLock();
    lock.lock();
    try {
      boolean added = put(element);
      if (writerManager != null) {
        writerManager.put(element);
      }
      return added;
    } finally {
      lock.unlock();
    }
  }

  public Element get(Object key) {
    return key == null ? null : map.get(key);
  }

  public Element getQuiet(Object key) {
    return get(key);
  }

  public List getKeys() {
    return new SetAsList<Object>(map.keySet());
  }

  public Element remove(Object key) {
    return key == null ? null : map.remove(key);
  }

  public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
    Lock lock = map.lockFor(key).writeLock();
    lock.lock();
    try {
      Element removed = remove(key);
      if (writerManager != null) {
        writerManager.remove(new CacheEntry(key, removed));
      }
      return removed;
    } finally {
      lock.unlock();
    }
  }

  public void removeAll() throws CacheException {
    map.clear();
  }

  public Element putIfAbsent(Element element) throws NullPointerException {
    return map.putIfAbsent(element.getObjectKey(), element, 0);
  }

  /**
   * Removes the stored element when the comparator finds its value equal to the given one.
   */
  public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
    Object key = element.getObjectKey();
    Lock lock = map.lockFor(key).writeLock();
    lock.lock();
    try {
      Element current = map.get(key);
      if (current != null && comparator.equals(element, current) && map.remove(key, current)) {
        return current;
      }
      return null;
    } finally {
      lock.unlock();
    }
  }

  public boolean replace(Element old, Element element, ElementValueComparator comparator)
      throws NullPointerException, IllegalArgumentException {
    Object key = element.getObjectKey();
    if (!key.equals(old.getObjectKey())) {
      throw new IllegalArgumentException("The keys of the two elements differ");
    }
    Lock lock = map.lockFor(key).writeLock();
    lock.lock();
    try {
      Element current = map.get(key);
      return current != null && comparator.equals(old, current) && map.replace(key, current, element);
    } finally {
      lock.unlock();
    }
  }

  public Element replace(Element element) throws NullPointerException {
    return map.replace(element.getObjectKey(), element);
  }

  public void dispose() {
    if (status == Status.STATUS_ALIVE) {
      status = Status.STATUS_SHUTDOWN;
      cache.getCacheConfiguration().removeConfigurationListener(this);
      flush();
      poolAccessor.unlink();
    }
  }

  public int getSize() {
    return map.size();
  }

  public int getInMemorySize() {
    return map.size();
  }

  public int getOffHeapSize() {
    return 0;
  }

  public int getOnDiskSize() {
    return 0;
  }

  public int getTerracottaClusteredSize() {
    return 0;
  }

  public long getInMemorySizeInBytes() {
    return Math.max(0, poolAccessor.getSize());
  }

  public long getOffHeapSizeInBytes() {
    return 0;
  }

  public long getOnDiskSizeInBytes() {
    return 0;
  }

  public Status getStatus() {
    return status;
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  public boolean containsKeyOnDisk(Object key) {
    return false;
  }

  public boolean containsKeyOffHeap(Object key) {
    return false;
  }

  public boolean containsKeyInMemory(Object key) {
    return map.containsKey(key);
  }

  /**
   * Removes the expired elements and reports each.
   */
  public void expireElements() {
    CacheConfiguration config = cache.getCacheConfiguration();
    RegisteredEventListeners listeners = cache.getCacheEventNotificationService();
    for (Element e : new ArrayList<Element>(map.values())) {
      if (e.isExpired(config) && map.remove(e.getObjectKey(), e)) {
        listeners.notifyElementExpiry(e, false);
      }
    }
  }

  /**
   * Nothing to write, the heap store keeps no files: flushing empties it (clear on flush).
   */
  public void flush() {
    // In this stub every flush empties the map, and so does dispose, which calls flush. Ehcache's
    // heap store removes its elements on flush only when the cache's clearOnFlush setting is on.
    removeAll();
  }

  public boolean bufferFull() {
    return false;
  }

  public Policy getInMemoryEvictionPolicy() {
    return map.getEvictionPolicy();
  }

  public void setInMemoryEvictionPolicy(Policy policy) {
    map.setEvictionPolicy(policy);
  }

  /**
   * A lock provider over the map's striped key locks.
   */
  public Object getInternalContext() {
    return new CacheLockProvider() {
      @Override
      public ReadWriteLockSync getSyncForKey(Object key) {
        return new ReadWriteLockSync(map.lockFor(key));
      }
    };
  }

  public Object getMBean() {
    return null;
  }

  @Override
  public void memoryCapacityChanged(long oldCapacity, long newCapacity) {
    map.setMaxSize(newCapacity);
    while (newCapacity > 0 && map.size() > newCapacity && map.evict(null)) {
      // shrink to the new bound
    }
  }

  /**
   * Answers the pool for this store.
   */
  private class Participant implements PoolParticipant {

    @Override
    public boolean evict(int count, long size) {
      for (int i = 0; i < count; i++) {
        if (!map.evict(null)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public float getApproximateHitRate() {
      // In this stub the hit rate is fixed at zero, and so is the miss rate below. Ehcache's heap
      // store reports rates measured from its own traffic.
      return 0;
    }

    @Override
    public float getApproximateMissRate() {
      return 0;
    }

    @Override
    public long getApproximateCountSize() {
      return map.size();
    }
  }

  /**
   * Builds the backing map of a heap store.
   */
  public interface BackingFactory {

    SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int initialCapacity, float loadFactor, int stripes,
                                              int cacheCapacity, RegisteredEventListeners eventListener);

    SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int stripes, int cacheCapacity,
                                              RegisteredEventListeners eventListener);
  }

  /**
   * Plain SelectableConcurrentHashMap backing.
   */
  static class BasicBackingFactory implements BackingFactory {

    @Override
    public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int initialCapacity, float loadFactor,
                                                     int stripes, int cacheCapacity, RegisteredEventListeners eventListener) {
      return new SelectableConcurrentHashMap(poolAccessor, initialCapacity, loadFactor, stripes, cacheCapacity, eventListener);
    }

    @Override
    public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int stripes, int cacheCapacity,
                                                     RegisteredEventListeners eventListener) {
      return new SelectableConcurrentHashMap(poolAccessor, stripes, cacheCapacity, eventListener);
    }
  }

  /**
   * The heap store's search manager. It keeps no index, so it has nothing to do on writes: a query
   * scans the store's elements and matches each on the attributes the cache's extractors read from it.
   */
  public static class BruteForceSearchManager implements SearchManager {

    private volatile Store memoryStore;
    private final Set<Attribute> dynamicAttributes = ConcurrentHashMap.newKeySet();

    public void setMemoryStore(Store memoryStore) {
      this.memoryStore = memoryStore;
    }

    @Override
    public void put(String cacheName, int segmentId, Element element, byte[] serializedKey,
                    Map<String, AttributeExtractor> extractors, DynamicAttributesExtractor dynamicIndexer) {
      // nothing to index
    }

    @Override
    public void remove(String cacheName, Object uniqueKey, int segmentId, boolean isRemoval) {
      // nothing to index
    }

    @Override
    public void clear(String cacheName, int segmentId) {
      // nothing to index
    }

    /**
     * The dynamic attributes that queries have seen so far; the store adds the configured ones.
     */
    @Override
    public Set<Attribute> getSearchAttributes(String cacheName) {
      return dynamicAttributes;
    }

    @Override
    public Results executeQuery(StoreQuery query, Map<String, AttributeExtractor> extractors,
                                DynamicAttributesExtractor dynIndexer) {
      Scan scan = new Scan();
      scan.process(query);
      List<Row> rows = new ArrayList<Row>();
      try {
        for (Object key : memoryStore.getKeys()) {
          Element element = memoryStore.getQuiet(key);
          if (element == null) {
            continue;
          }
          Map<String, Object> attributes = new HashMap<String, Object>(
              DynamicSearchChecker.getSearchAttributes(element, extractors.keySet(), dynIndexer));
          for (String name : attributes.keySet()) {
            dynamicAttributes.add(new Attribute(name));
          }
          for (Map.Entry<String, AttributeExtractor> extractor : extractors.entrySet()) {
            attributes.put(extractor.getKey(), extractor.getValue().attributeFor(element, extractor.getKey()));
          }
          if (scan.matcher.test(attributes)) {
            rows.add(new Row(element, attributes));
          }
        }
        return scan.results(query, rows);
      } catch (ClassCastException e) {
        throw new SearchException("Attribute values can't be compared or summed: " + e.getMessage());
      }
    }
  }

  /**
   * A matched element with its attributes.
   */
  private static final class Row {

    private final Element element;
    private final Map<String, Object> attributes;

    private Row(Element element, Map<String, Object> attributes) {
      this.element = element;
      this.attributes = attributes;
    }

    private Map<String, Object> pick(List<String> names) {
      Map<String, Object> picked = new LinkedHashMap<String, Object>();
      for (String name : names) {
        picked.put(name, attributes.get(name));
      }
      return picked;
    }
  }

  /**
   * One query as the interpreter hands it over: a matcher over an element's attributes built from
   * the criteria, then what to return of the matches. A missing attribute matches only IsNull;
   * entries missing a sort attribute come last.
   */
  private static final class Scan extends BaseQueryInterpreter {

    private Predicate<Map<String, Object>> matcher;
    private Comparator<Row> order = (a, b) -> 0;
    private final List<String> requested = new ArrayList<String>();
    private final List<String> groupBy = new ArrayList<String>();
    private final List<Function<List<Row>, Object>> aggregators = new ArrayList<Function<List<Row>, Object>>();
    private boolean keysRequested;
    private boolean valuesRequested;
    private int maxResults;

    /**
     * Lists the matches (or their groups) ordered and capped, each with the aggregates over it;
     * matches that list nothing give one result with the aggregates alone.
     */
    private Results results(StoreQuery query, List<Row> rows) {
      List<Object> totals = aggregate(rows);
      List<BaseResult> results = new ArrayList<BaseResult>();
      if (!groupBy.isEmpty()) {
        Map<Map<String, Object>, List<Row>> groups = new LinkedHashMap<Map<String, Object>, List<Row>>();
        for (Row row : rows) {
          groups.computeIfAbsent(row.pick(groupBy), k -> new ArrayList<Row>()).add(row);
        }
        List<List<Row>> ordered = new ArrayList<List<Row>>(groups.values());
        ordered.sort((a, b) -> order.compare(a.get(0), b.get(0)));
        for (List<Row> group : limit(ordered)) {
          results.add(new GroupedResultImpl(query, Collections.<String, Object>emptyMap(), null, aggregate(group),
              group.get(0).pick(groupBy)));
        }
      } else if (keysRequested || valuesRequested || !requested.isEmpty()) {
        rows.sort(order);
        for (Row row : limit(rows)) {
          ResultImpl result = new ResultImpl(row.element.getObjectKey(), row.element.getObjectValue(), query,
              row.pick(requested), null);
          result.setAggregateResults(totals);
          results.add(result);
        }
      }
      boolean aggregated = !rows.isEmpty() && !aggregators.isEmpty();
      if (results.isEmpty() && aggregated) {
        AggregateOnlyResult result = new AggregateOnlyResult(query);
        result.setAggregateResults(totals);
        results.add(result);
      }
      return new ResultsImpl(results, keysRequested, valuesRequested, !requested.isEmpty(), aggregated);
    }

    private List<Object> aggregate(List<Row> rows) {
      List<Object> results = new ArrayList<Object>();
      for (Function<List<Row>, Object> aggregator : aggregators) {
        results.add(aggregator.apply(rows));
      }
      return results;
    }

    private <T> List<T> limit(List<T> list) {
      return maxResults < 0 || list.size() <= maxResults ? list : list.subList(0, maxResults);
    }

    private static Stream<Object> values(List<Row> rows, String name) {
      return rows.stream().map(row -> row.attributes.get(name)).filter(Objects::nonNull);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
      return ((Comparable) a).compareTo(b);
    }

    private static Predicate<Map<String, Object>> on(String name, Predicate<Object> test) {
      return attributes -> {
        Object value = attributes.get(name);
        return value != null && test.test(value);
      };
    }

    private static Predicate<Map<String, Object>> compared(ComparableValue criteria, IntPredicate accepts) {
      return on(criteria.getAttributeName(), v -> accepts.test(compare(v, criteria.getComparableValue())));
    }

    /**
     * A string attribute against a pattern where '*' stands for any run of characters and '?' for
     * one character, ignoring case.
     */
    private static Predicate<Map<String, Object>> like(String name, String wildcards, boolean matches) {
      Pattern pattern = Pattern.compile(wildcards.chars()
          .mapToObj(c -> c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf((char) c)))
          .collect(Collectors.joining()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
      return on(name, v -> v instanceof String && pattern.matcher((String) v).matches() == matches);
    }

    private Predicate<Map<String, Object>> join(Criteria[] criteria, boolean and) {
      Predicate<Map<String, Object>> joined = attributes -> and;
      for (Criteria c : criteria) {
        processCriteria(c);
        joined = and ? joined.and(matcher) : joined.or(matcher);
      }
      return joined;
    }

    private void orderBy(String name, int sign) {
      order = order.thenComparing((a, b) -> {
        Object x = a.attributes.get(name);
        Object y = b.attributes.get(name);
        return x == null || y == null ? (x == y ? 0 : x == null ? 1 : -1) : sign * compare(x, y);
      });
    }

    @Override
    protected void maxResults(int maxResults) {
      this.maxResults = maxResults;
    }

    @Override
    protected void includeKeys(boolean include) {
      keysRequested = include;
    }

    @Override
    protected void includeValues(boolean include) {
      valuesRequested = include;
    }

    @Override
    protected void max(String name) {
      aggregators.add(rows -> values(rows, name).max(Scan::compare).orElse(null));
    }

    @Override
    protected void min(String name) {
      aggregators.add(rows -> values(rows, name).min(Scan::compare).orElse(null));
    }

    /**
     * A Long over whole numbers, a Double once a value is not whole.
     */
    @Override
    protected void sum(String name) {
      aggregators.add(rows -> {
        List<Object> numbers = values(rows, name).collect(Collectors.toList());
        if (numbers.isEmpty()) {
          return null;
        } else if (numbers.stream().anyMatch(n -> n instanceof Float || n instanceof Double)) {
          return numbers.stream().mapToDouble(n -> ((Number) n).doubleValue()).sum();
        }
        return numbers.stream().mapToLong(n -> ((Number) n).longValue()).sum();
      });
    }

    @Override
    protected void average(String name) {
      aggregators.add(rows -> {
        OptionalDouble average = values(rows, name).mapToDouble(n -> ((Number) n).doubleValue()).average();
        return average.isPresent() ? average.getAsDouble() : null;
      });
    }

    @Override
    protected void count() {
      aggregators.add(List::size);
    }

    @Override
    protected void attribute(String name) {
      requested.add(name);
    }

    @Override
    protected void attributeAscending(String name) {
      orderBy(name, 1);
    }

    @Override
    protected void attributeDescending(String name) {
      orderBy(name, -1);
    }

    @Override
    protected void groupBy(String name) {
      groupBy.add(name);
    }

    @Override
    protected void all() {
      matcher = attributes -> true;
    }

    @Override
    protected void and(And criteria) {
      matcher = join(criteria.getCriterion(), true);
    }

    @Override
    protected void or(Or criteria) {
      matcher = join(criteria.getCriterion(), false);
    }

    @Override
    protected void equalTo(EqualTo criteria) {
      matcher = on(criteria.getAttributeName(), criteria.getValue()::equals);
    }

    @Override
    protected void notEqualTerm(NotEqualTo criteria) {
      matcher = on(criteria.getAttributeName(), v -> !criteria.getValue().equals(v));
    }

    @Override
    protected void ilike(ILike criteria) {
      matcher = like(criteria.getAttributeName(), criteria.getRegex(), true);
    }

    @Override
    protected void notIlike(NotILike criteria) {
      matcher = like(criteria.getAttributeName(), criteria.getRegex(), false);
    }

    @Override
    protected void isNull(IsNull criteria) {
      matcher = attributes -> attributes.get(criteria.getAttributeName()) == null;
    }

    @Override
    protected void notNull(NotNull criteria) {
      matcher = on(criteria.getAttributeName(), v -> true);
    }

    @Override
    protected void greaterThan(GreaterThan criteria) {
      matcher = compared(criteria, c -> c > 0);
    }

    @Override
    protected void greaterThanEqual(GreaterThanOrEqual criteria) {
      matcher = compared(criteria, c -> c >= 0);
    }

    @Override
    protected void lessThan(LessThan criteria) {
      matcher = compared(criteria, c -> c < 0);
    }

    @Override
    protected void lessThanEqual(LessThanOrEqual criteria) {
      matcher = compared(criteria, c -> c <= 0);
    }

    @Override
    protected void between(Between criteria) {
      matcher = on(criteria.getAttributeName(), v -> {
        int min = compare(v, criteria.getMin());
        int max = compare(v, criteria.getMax());
        return (min > 0 || min == 0 && criteria.isMinInclusive()) && (max < 0 || max == 0 && criteria.isMaxInclusive());
      });
    }

    @Override
    protected void in(InCollection criteria) {
      matcher = on(criteria.getAttributeName(), criteria.values()::contains);
    }
  }
}
