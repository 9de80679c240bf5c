/*
 * Runs clustered stores against a local toolkit server whose data lives in a temporary folder,
 * checking search, aggregation, extractor rules, topology events and cache destruction. Each test
 * gets a fresh cache manager with two searchable caches, people without dynamic indexing and dyn
 * with it, plus a clustered instance factory that creates stores for a named cache. Hand-made
 * StoreQuery objects carry criteria, ordering, limits, grouping and aggregators straight to
 * Store.executeQuery. The people helper fills a store with six elements whose attributes the
 * extractor derives from the key.
 */
package org.quarorio.modules.ehcache.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.*;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.*;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Direction;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.aggregator.*;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.expression.*;
import net.sf.ehcache.search.impl.GroupedResultImpl;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.StoreQuery;
import net.sf.ehcache.terracotta.ClusteredInstanceFactory;
import net.sf.ehcache.terracotta.TerracottaClusteredInstanceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.modules.ehcache.EnterpriseToolkitInstanceFactory;
import org.quarorio.toolkit.internal.ToolkitImpl;
import org.quarorio.toolkit.internal.ToolkitServer;
import org.quarorio.toolkit.search.attribute.ToolkitAttributeExtractorException;

public class EnterpriseClusteredStoreTest {

  /**
   * Every factory in this class connects to this same URL, so a second factory in a test appears
   * as another client of the same cluster.
   */
  private static final TerracottaClientConfiguration CLUSTER = new TerracottaClientConfiguration().url("localhost:9510");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private CacheManager manager;
  private ClusteredInstanceFactory factory;

  /** age = key * 10, name = the value, team = t0/t1 by key parity and none for key 6. */
  static final class Extractor implements AttributeExtractor {
    /**
     * Keys 1 to 6 give ages 10 to 60 and teams t1, t0, t1, t0, t1 and null; any name other than
     * age or name is answered as team.
     */
    public Object attributeFor(Element e, String name) {
      int k = (Integer) e.getObjectKey();
      return name.equals("age") ? k * 10 : name.equals("name") ? e.getObjectValue() : k == 6 ? null : "t" + k % 2;
    }
  }

  /**
   * A mutable StoreQuery whose fields the tests set directly; by default it asks for keys only, no
   * values, and max -1, with which every match comes back in the tests below.
   */
  static final class Query implements StoreQuery {
    final Cache cache;
    Criteria criteria;
    boolean keys = true, values;
    int max = -1;
    final List<Attribute<?>> attributes = new ArrayList<Attribute<?>>(), groupBy = new ArrayList<Attribute<?>>();
    final List<Ordering> order = new ArrayList<Ordering>();
    final List<AggregatorInstance<?>> aggregators = new ArrayList<AggregatorInstance<?>>();

    Query(Cache cache, Criteria criteria) {
      this.cache = cache;
      this.criteria = criteria;
    }

    Query orderBy(String name, Direction direction) {
      // Each ordering builds a fresh Attribute from the name, so the store must match attributes
      // by name rather than by instance.
      order.add(new Ordering() {
        public Attribute<?> getAttribute() {
          return new Attribute<Object>(name);
        }

        public Direction getDirection() {
          return direction;
        }
      });
      return this;
    }

    public Cache getCache() { return cache; }
    public Criteria getCriteria() { return criteria; }
    public boolean requestsKeys() { return keys; }
    public boolean requestsValues() { return values; }
    public List<Attribute<?>> requestedAttributes() { return attributes; }
    public List<Ordering> getOrdering() { return order; }
    public List<Attribute<?>> groupByAttributes() { return groupBy; }
    public List<AggregatorInstance<?>> getAggregatorInstances() { return aggregators; }
    public int maxResults() { return max; }
    public net.sf.ehcache.search.ExecutionHints getExecutionHints() { return null; }
  }

  @Before
  public void setUp() {
    // Points the server's data into the per-test temporary folder before the factory is created.
    System.setProperty(ToolkitServer.DATA_DIR_PROPERTY, folder.getRoot().getPath());
    manager = new CacheManager(new Configuration().name("cm").cache(config("people", false)).cache(config("dyn", true)));
    factory = TerracottaClusteredInstanceHelper.getInstance().newClusteredInstanceFactory(Collections.emptyMap(), CLUSTER);
  }

  @After
  public void tearDown() {
    // The factory is shut down before the manager; the search switch is cleared because one test
    // turns it off and later tests need it back at its default.
    factory.shutdown();
    manager.shutdown();
    System.clearProperty(ToolkitImpl.SEARCH_ENABLED_PROPERTY);
    System.clearProperty(ToolkitServer.DATA_DIR_PROPERTY);
  }

  private static CacheConfiguration config(String name, boolean dynamic) {
    return new CacheConfiguration(name, 100).terracotta(new TerracottaConfiguration())
        .searchable(new Searchable().addSearchAttribute(new SearchAttribute().name("age").type("Integer"))
            .allowDynamicIndexing(dynamic));
  }

  private Store people() {
    // Extractors for age, name and team are installed before any put, so each of the six elements
    // is indexed as it goes in.
    Store store = factory.createStore(manager.getCache("people"));
    Map<String, AttributeExtractor> extractors = new HashMap<String, AttributeExtractor>();
    for (String name : new String[] { "age", "name", "team" }) {
      // A separate extractor instance for each attribute; each one answers by the name it is asked
      // for.
      extractors.put(name, new Extractor());
    }
    store.setAttributeExtractors(extractors);
    for (int i = 1; i <= 6; i++) {
      store.put(new Element(i, "n" + i));
    }
    return store;
  }

  private List<Object> keys(Store store, Criteria criteria) {
    List<Object> keys = new ArrayList<Object>();
    for (Result r : store.executeQuery(new Query(manager.getCache("people"), criteria)).all()) {
      keys.add(r.getKey());
    }
    // A null comparator sorts by natural order, so results compare equal to sorted lists whatever
    // order the query returns them in.
    Collections.sort(keys, null);
    return keys;
  }

  @Test
  public void queriesAnswerEachCriteriaKind() {
    Store store = people();
    assertEquals("n3", store.get(3).getObjectValue());
    assertEquals(6, store.getSize());
    assertEquals(Arrays.asList(3), keys(store, new EqualTo("age", 30)));
    assertEquals(Arrays.asList(1, 2, 4, 5, 6), keys(store, new NotEqualTo("age", 30)));
    assertEquals(Arrays.asList(5, 6), keys(store, new GreaterThan("age", 40)));
    assertEquals(Arrays.asList(4, 5, 6), keys(store, new GreaterThanOrEqual("age", 40)));
    assertEquals(Arrays.asList(1), keys(store, new LessThan("age", 20)));
    assertEquals(Arrays.asList(1, 2), keys(store, new LessThanOrEqual("age", 20)));
    // Lower bound included and upper bound excluded: ages 20 and 30, which are keys 2 and 3.
    assertEquals(Arrays.asList(2, 3), keys(store, new Between("age", 20, 40, true, false)));
    assertEquals(Arrays.asList(1, 6), keys(store, new InCollection("age", Arrays.asList(10, 60))));
    // Case-insensitive with * as wildcard, so N*3 matches n3.
    assertEquals(Arrays.asList(3), keys(store, new ILike("name", "N*3")));
    assertEquals(Arrays.asList(1, 2, 4, 5, 6), keys(store, new NotILike("name", "n3")));
    assertEquals(Arrays.asList(6), keys(store, new IsNull("team")));
    assertEquals(Arrays.asList(1, 2, 3, 4, 5), keys(store, new NotNull("team")));
    assertEquals(Arrays.asList(1, 6), keys(store, new Or(new EqualTo("age", 10), new EqualTo("age", 60))));
    // Not age 10 leaves keys 2 to 6, and below 30 narrows that to key 2.
    assertEquals(Arrays.asList(2), keys(store, new And(new Not(new EqualTo("age", 10)), new LessThan("age", 30))));
    // Inclusive 20 to 40 covers keys 2, 3 and 4, so the complement is keys 1, 5 and 6.
    assertEquals(Arrays.asList(1, 5, 6), keys(store, new Not(new Between("age", 20, 40, true, true))));
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), keys(store, new AlwaysMatch()));
  }

  @Test
  public void aggregatesOrderGroupsValuesAndAggregateOnlyAnswers() {
    Store store = people();
    Cache cache = manager.getCache("people");
    Attribute<Integer> age = new Attribute<Integer>("age");
    // Ages above 30 match keys 4, 5 and 6; descending order puts 6 first and max 2 keeps only keys
    // 6 and 5.
    Query q = new Query(cache, new GreaterThan("age", 30)).orderBy("age", Direction.DESCENDING);
    q.values = true;
    q.max = 2;
    q.aggregators.addAll(Arrays.asList(new Count(), new Sum<Long>(age), new Min<Integer>(age), new Max<Integer>(age),
                                       new Average<Double>(age)));
    Results results = store.executeQuery(q);
    assertTrue(results.hasAggregators());
    assertEquals(6, results.all().get(0).getKey());
    assertEquals("n5", results.all().get(1).getValue());
    // The aggregates cover all three matches, not just the two rows returned: count 3, sum
    // 40+50+60=150, min 40, max 60 and average 50.0.
    assertEquals(Arrays.<Object> asList(3, 150L, 40, 60, 50.0), results.all().get(1).getAggregatorResults());

    // With neither keys nor values requested, the same query yields a single row that holds only
    // aggregate results, and asking that row for a key throws.
    q.keys = q.values = false;
    Results aggregateOnly = store.executeQuery(q);
    assertEquals(1, aggregateOnly.size());
    assertEquals(3, aggregateOnly.all().get(0).getAggregatorResults().get(0));
    try {
      aggregateOnly.all().get(0).getKey();
      fail();
    } catch (SearchException e) {
      // keys not asked for
    }

    // Key 6 has a null team and is filtered out; keys 2 and 4 form t0 and keys 1, 3 and 5 form t1.
    Query grouped = new Query(cache, new NotNull("team"));
    grouped.groupBy.add(new Attribute<String>("team"));
    grouped.aggregators.add(new Count());
    Map<Object, Object> counts = new HashMap<Object, Object>();
    for (Result r : store.executeQuery(grouped).all()) {
      // Grouped rows are GroupedResultImpl, which exposes each group's team value to key the count
      // by.
      counts.put(((GroupedResultImpl) r).getGroupByValues().get("team"), r.getAggregatorResults().get(0));
    }
    assertEquals(Map.of("t0", 2, "t1", 3), counts);
  }

  @Test
  public void extractorsRefusedWithoutSearchAndLongStringsRefused() {
    Store store = people();
    try {
      // 16384 characters are refused and the failed put leaves no entry; one character fewer is
      // accepted and indexed, giving key 7 an age of 70.
      store.put(new Element(7, "x".repeat(16384)));
      fail();
    } catch (SearchException e) {
      assertFalse(store.containsKey(7));
    }
    store.put(new Element(7, "x".repeat(16383)));
    assertEquals(Arrays.asList(7), keys(store, new EqualTo("age", 70)));

    // This second factory is created with search turned off; an empty extractor map is still
    // accepted there, but a non-empty one must throw.
    System.setProperty(ToolkitImpl.SEARCH_ENABLED_PROPERTY, "false");
    ClusteredInstanceFactory noSearch = TerracottaClusteredInstanceHelper.getInstance()
        .newClusteredInstanceFactory(Collections.emptyMap(), CLUSTER);
    try {
      Store plain = noSearch.createStore(manager.getCache("dyn"));
      plain.setAttributeExtractors(Collections.<String, AttributeExtractor> emptyMap());
      plain.setAttributeExtractors(Collections.<String, AttributeExtractor> singletonMap("age", new Extractor()));
      fail();
    } catch (UnsupportedOperationException e) {
      // no search on this cluster
    } finally {
      noSearch.shutdown();
    }
  }

  @Test
  public void dynamicExtractorOnlyWhereAllowed() {
    Cache dyn = manager.getCache("dyn");
    Store store = factory.createStore(dyn);
    // With an empty extractor map and no dynamic extractor set yet, a put on this searchable cache
    // fails.
    store.setAttributeExtractors(Collections.<String, AttributeExtractor> emptyMap());
    try {
      store.put(new Element(1, "ab"));
      fail();
    } catch (ToolkitAttributeExtractorException e) {
      // extractor not set yet
    }
    // Once set, the dynamic extractor derives len from the value: ab gives 2 and abc gives 3, so
    // the query for len 3 finds key 2.
    dyn.getCacheConfiguration().dynamicAttributeExtractor(e -> Map.of("len", ((String) e.getObjectValue()).length()));
    store.put(new Element(1, "ab"));
    store.put(new Element(2, "abc"));
    assertTrue(store.isSearchable());
    assertTrue(store.getSearchAttributes().contains(new Attribute<Integer>("len")));
    assertEquals(2, store.executeQuery(new Query(dyn, new EqualTo("len", 3))).all().get(0).getKey());

    // Populates the people store first; setting a dynamic extractor on people is then refused,
    // because its configuration disallows dynamic indexing.
    people();
    try {
      manager.getCache("people").getCacheConfiguration().dynamicAttributeExtractor(e -> Map.of());
      fail();
    } catch (IllegalStateException e) {
      // people does not allow dynamic indexing
    }
  }

  @Test
  public void topologyTellsOfAClientJoiningAndLeaving() {
    List<String> events = new ArrayList<String>();
    // The listener records the join and leave events that the first factory sees.
    factory.getTopology().addTopologyListener(new ClusterTopologyListener() {
      public void nodeJoined(ClusterNode node) { events.add("joined " + node); }
      public void nodeLeft(ClusterNode node) { events.add("left " + node); }
    });
    ClusteredInstanceFactory second = TerracottaClusteredInstanceHelper.getInstance()
        .newClusteredInstanceFactory(Collections.emptyMap(), CLUSTER);
    second.shutdown();
    // The second client's id is read after its shutdown, and the first factory must have seen that
    // client join and then leave, in that order.
    String id = second.getTopology().getCurrentNode().getId();
    assertEquals(Arrays.asList("joined " + id, "left " + id), events);
  }

  @Test
  public void destroyRemovesTheCacheAndItsSearchMaps() {
    people();
    // A separate toolkit factory gives direct access to the cluster maps that back the cache's
    // extractors and attributes.
    EnterpriseToolkitInstanceFactory maps = new EnterpriseToolkitInstanceFactory(CLUSTER, getClass().getClassLoader());
    try {
      // Three extractors were installed, for age, name and team.
      assertEquals(3, maps.getOrCreateExtractorsMap("cm", "people").size());
      assertFalse(maps.getOrCreateAttributeMap("cm", "people").isEmpty());
      assertTrue(factory.destroyCache("cm", "people"));
      assertTrue(maps.getOrCreateExtractorsMap("cm", "people").isEmpty());
      assertTrue(maps.getOrCreateAttributeMap("cm", "people").isEmpty());
      // The store recreated after destruction starts empty, and recreating it is why the next
      // destroy still returns true while the one after it returns false.
      assertEquals(0, factory.createStore(manager.getCache("people")).getSize());
      assertTrue(factory.destroyCache("cm", "people"));
      assertFalse(factory.destroyCache("cm", "people"));
    } finally {
      maps.shutdown();
    }
  }
}
