/*
 * Tests a search manager that indexes a searchable cache's off-heap store and answers queries over
 * the age, name and dept fields of a Person value. Each test opens a manager whose Features builds
 * the search manager, starts it, gives it a type schema and passes it to the off-heap store
 * factory. Queries go straight to the store through CacheStoreHelper. The tests cover keeping the
 * index up to date on put, replace and remove, criteria, aggregates and grouping, ordering and
 * caps, and stale values. They also cover dynamic attributes, recovery after a clean shutdown and
 * index memory drawn from a supplied page source.
 */
package net.sf.ehcache.store.offheap.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.symelia.offheapstore.paging.Page;
import com.symelia.offheapstore.paging.PageSource;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.CacheStoreHelper;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.FeaturesManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Direction;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.aggregator.Average;
import net.sf.ehcache.search.aggregator.Count;
import net.sf.ehcache.search.aggregator.Max;
import net.sf.ehcache.search.aggregator.Sum;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Between;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.GreaterThan;
import net.sf.ehcache.search.expression.ILike;
import net.sf.ehcache.search.expression.InCollection;
import net.sf.ehcache.search.expression.Not;
import net.sf.ehcache.search.expression.Or;
import net.sf.ehcache.search.impl.GroupedResultImpl;
import net.sf.ehcache.store.Query;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.offheap.OffHeapStoreFactory;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.util.UpdateChecker;
import net.sf.ehcache.writer.writebehind.WriteBehind;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Off-heap search: a searchable cache's off-heap store made by the factory with a search manager;
 * elements indexed through the storage-engine listeners as the store writes and frees them.
 */
public class LuceneIndexedSearchManagerTest {

  private static final Attribute<Integer> AGE = new Attribute<Integer>("age");
  private static final Attribute<String> NAME = new Attribute<String>("name");
  private static final Attribute<String> DEPT = new Attribute<String>("dept");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private CacheManager manager;
  private Cache cache;
  /**
   * Holds the search manager made by the most recent createStore, so that after a reopen the tests
   * assert against the new one.
   */
  private LuceneIndexedSearchManager search;
  /**
   * Stays null except in the page source test, which sets it before reopening so the next
   * createStore picks it up.
   */
  private PageSource pageSource;

  @Before
  public void open() {
    // The cache is eternal, so no element expires during a test, and the disk store folder is
    // where the search manager keeps its state and the ".cleanShutdown" marker. The constructor
    // reference hands the manager to Features.
    manager = new CacheManager(new Configuration().diskStore(tmp.getRoot().getPath())
        .cache(new CacheConfiguration("people", 0).eternal(true).maxBytesLocalOffHeap(1 << 20).searchable(new Searchable()
            .addSearchAttribute(new SearchAttribute().name("age").expression("value.age"))
            .addSearchAttribute(new SearchAttribute().name("name").expression("value.name"))
            .addSearchAttribute(new SearchAttribute().name("dept").expression("value.dept")))), Features::new);
    cache = manager.getCache("people");
  }

  @After
  public void stop() {
    manager.shutdown();
  }

  /** The host's part: a search manager handed to the off-heap store factory, shut down with the manager. */
  private final class Features implements FeaturesManager {
    private final CacheManager cacheManager;

    Features(CacheManager cacheManager) {
      this.cacheManager = cacheManager;
    }

    public Store createStore(Cache c, Pool onHeapPool, Pool onDiskPool) {
      // A new search manager is made every time a store is created, so a reopened manager never
      // reuses the previous one.
      search = new LuceneIndexedSearchManager(cacheManager.getDiskStorePathManager(), pageSource);
      search.startup();
      // Only age and dept are given types. A dept that is not a String is refused, as the dynamic
      // attribute test shows.
      Map<String, Class<?>> schema = new HashMap<String, Class<?>>();
      schema.put("age", Integer.class);
      schema.put("dept", String.class);
      search.initAttributeTypeSchema(c.getName(), schema);
      return OffHeapStoreFactory.createAuthority(c, null, search);
    }

    public void dispose() {
      // Shutting the search manager down here ties its lifetime to the manager's own shutdown.
      search.shutdown();
    }

    public void startup() {
    }

    public WriteBehind createWriteBehind(Cache c) {
      return null;
    }

    public TransactionIDFactory createTransactionIDFactory() {
      return null;
    }

    public SoftLockManager createSoftLockManager(Ehcache c, SoftLockFactory lockFactory) {
      return null;
    }

    public UpdateChecker createUpdateChecker() {
      return null;
    }
  }

  private void put(String key, String name, int age, Object dept) {
    cache.put(new Element(key, new Person(name, age, dept)));
  }

  private Results run(Query q) {
    // Runs the query on the store itself rather than through the cache's search API.
    return new CacheStoreHelper(cache).getStore().executeQuery(q);
  }

  private void fill() {
    put("a", "Alice", 31, "sales");
    put("b", "Bob", 45, "it");
    put("c", "Carol", 28, "sales");
    put("d", "Dan", 52, "ops");
  }

  /**
   * The keys are gathered into a sorted set so that comparisons ignore result order; a null
   * criteria matches every element.
   */
  private TreeSet<Object> keys(Criteria c) {
    TreeSet<Object> keys = new TreeSet<Object>();
    for (Result r : run(new Query(cache, c).keys()).all()) {
      keys.add(r.getKey());
    }
    return keys;
  }

  @Test
  public void elementsAreIndexedAsTheyArePutAndRemoved() {
    fill();
    // Of the four people, only Alice and Carol are in sales.
    assertEquals(set("a", "c"), keys(new EqualTo("dept", "sales")));
    cache.remove("a");
    // Replacing Bob with dept "sales" must drop his old "it" entry and index the new one.
    put("b", "Bob", 46, "sales");
    assertEquals(set("b", "c"), keys(new EqualTo("dept", "sales")));
    // Alice has been removed, so a null criteria returns the remaining three.
    assertEquals(set("b", "c", "d"), keys(null));
    // After removeAll the next query finds nothing, so every index entry went with the store's
    // elements.
    cache.removeAll();
    assertEquals(set(), keys(null));
  }

  @Test
  public void criteriaSelectTheMatchingElements() {
    fill();
    // The range is inclusive at both ends, so Carol (28) and Alice (31) match.
    assertEquals(set("a", "c"), keys(new Between("age", 28, 31, true, true)));
    // With the lower end excluded, 28 no longer matches and only Alice (31) is left.
    assertEquals(set("a"), keys(new Between("age", 28, 31, false, true)));
    assertEquals(set("b", "d"), keys(new GreaterThan("age", 31)));
    // The match ignores case, so "*L*" finds the l in Alice and Carol but not Bob or Dan.
    assertEquals(set("a", "c"), keys(new ILike("name", "*L*")));
    assertEquals(set("b", "d"), keys(new InCollection("dept", Arrays.asList("it", "ops"))));
    // The sales people are a and c, and the negated "a*" removes Alice, which leaves Carol.
    assertEquals(set("c"), keys(new And(new EqualTo("dept", "sales"), new Not(new ILike("name", "a*")))));
    // Alice matches by name and Dan (52) by age over 50.
    assertEquals(set("a", "d"), keys(new Or(new EqualTo("name", "Alice"), new GreaterThan("age", 50))));
    assertEquals(set("a", "b", "d"), keys(new Not(new EqualTo("name", "Carol"))));
  }

  @Test
  public void aggregatesOverAllMatchesAndPerGroup() {
    fill();
    // Sales has 2 people with ages 31 and 28, so Count gives 2 and Sum gives 59, returned as a
    // Long.
    Results all = run(new Query(cache, new EqualTo("dept", "sales")).agg(new Count()).agg(new Sum<Integer>(AGE)));
    assertEquals(1, all.size());
    assertEquals(Arrays.<Object>asList(2, 59L), all.all().get(0).getAggregatorResults());

    // Grouping by dept in ascending order gives one row each for it, ops and sales.
    Query grouped = new Query(cache, null).attr(DEPT).groupBy(DEPT).order(DEPT, Direction.ASCENDING)
        .agg(new Count()).agg(new Max<Integer>(AGE)).agg(new Average<Integer>(AGE));
    Map<Object, List<Object>> byDept = new HashMap<Object, List<Object>>();
    List<Object> order = new ArrayList<Object>();
    for (Result r : run(grouped).all()) {
      byDept.put(((GroupedResultImpl) r).getGroupByValues().get("dept"), r.getAggregatorResults());
      order.add(r.getAttribute(DEPT));
    }
    assertEquals(Arrays.<Object>asList("it", "ops", "sales"), order);
    // For sales: count 2, max 31 and average (31+28)/2 = 29.5; ops holds only Dan, so 1, 52 and
    // 52.0.
    assertEquals(Arrays.<Object>asList(2, 31, 29.5d), byDept.get("sales"));
    assertEquals(Arrays.<Object>asList(1, 52, 52d), byDept.get("ops"));
  }

  @Test
  public void orderedAndCappedResultsCarryAttributesAndValues() {
    fill();
    // Ages in descending order are Dan 52, Bob 45, Alice 31 and Carol 28, and max(2) keeps Dan and
    // Bob.
    Results results = run(new Query(cache, null).keys().values().attr(NAME).order(AGE, Direction.DESCENDING).max(2));
    assertEquals(2, results.size());
    Result first = results.all().get(0);
    assertEquals("d", first.getKey());
    assertEquals("Dan", first.getAttribute(NAME));
    assertEquals("Dan", ((Person) first.getValue()).name);
    assertEquals("Bob", results.all().get(1).getAttribute(NAME));
  }

  @Test
  public void aValueReplacedSinceIndexingIsNotReturned() {
    fill();
    // The result is taken before Bob is replaced.
    Result r = run(new Query(cache, new EqualTo("name", "Bob")).values()).all().get(0);
    Element newer = new Element("b", new Person("Bob", 46, "it"));
    // The replacement gets id 7 so that it is a different element from the one that was indexed.
    ElementIdHelper.setId(newer, 7);
    cache.put(newer);
    // Reading the value after the replacement gives null rather than the newer Person.
    assertNull(r.getValue());
  }

  @Test
  public void dynamicAttributesAreIndexedAndSchemaTypesEnforced() {
    // The extractor is set before fill, so each of the four puts adds an "initial" attribute
    // holding the first letter of the name.
    cache.getCacheConfiguration().dynamicAttributeExtractor(e -> Collections.singletonMap("initial", ((Person) e.getObjectValue()).name.substring(0, 1)));
    fill();
    assertEquals(set("b"), keys(new EqualTo("initial", "B")));
    // The dynamic attribute is now listed among the cache's search attributes.
    assertTrue(search.getSearchAttributes("people").contains(new Attribute<Object>("initial")));
    try {
      // A dept of 7 is an Integer, while the schema says String, so the put throws.
      put("z", "Zed", 60, 7);
      fail();
    } catch (CacheException e) {
      // Zed (60) is the only person older than 55, so an empty result shows the failed put left no
      // index entry.
      assertEquals(set(), keys(new GreaterThan("age", 55)));
    }
  }

  @Test
  public void aCleanShutdownKeepsTheIndexUntilRecoveryCompletes() {
    fill();
    // Shutting down and calling open() again on the same folder replaces manager, cache and search
    // with new ones.
    manager.shutdown();
    open();
    // After a clean shutdown the new search manager does not index, but it still answers queries
    // from the four keys indexed before.
    assertFalse(search.shouldIndex());
    assertEquals(set("a", "b", "c", "d"), keys(null));
    // Eve's put while indexing is off is left out of the index, so only Bob answers for "it".
    put("e", "Eve", 40, "it");
    assertEquals(set("b"), keys(new EqualTo("dept", "it")));
    search.recoveryComplete();
    assertTrue(search.shouldIndex());
    // Once recovery is marked complete, putting Eve again indexes her.
    put("e", "Eve", 40, "it");
    assertEquals(set("b", "e"), keys(new EqualTo("dept", "it")));
  }

  @Test
  public void withoutTheMarkerTheIndexIsWiped() {
    fill();
    manager.shutdown();
    // The delete succeeds only if shutdown wrote the marker; without it the next search manager
    // wipes the index and starts out indexing.
    assertTrue(new File(tmp.getRoot(), ".cleanShutdown").delete());
    open();
    assertTrue(search.shouldIndex());
    assertEquals(set(), keys(null));
  }

  @Test
  public void anOffHeapIndexLivesInThePagesOfItsPageSource() {
    // Shuts down the manager made by @Before so that the next open uses the counting page source.
    manager.shutdown();
    // Net bytes the page source has handed out and not yet had back: allocate adds a page's size
    // and free subtracts it.
    int[] allocated = new int[1];
    pageSource = new PageSource() {
      public synchronized Page allocate(int size, boolean thief, boolean victim) {
        allocated[0] += size;
        // Pages are backed by ordinary heap buffers, so the test counts bytes without using native
        // memory.
        return new Page(ByteBuffer.allocate(size), -1);
      }

      public synchronized void free(Page page) {
        allocated[0] -= page.size();
      }
    };
    open();
    fill();
    assertEquals(set("b", "d"), keys(new GreaterThan("age", 31)));
    assertTrue(allocated[0] > 0);
    // Destroying the cache's index gives every page back, so the net count returns to 0.
    search.destroy("people");
    assertEquals(0, allocated[0]);
  }

  private static TreeSet<Object> set(Object... keys) {
    return new TreeSet<Object>(Arrays.asList(keys));
  }

  /** A value with three searchable fields. */
  static final class Person implements Serializable {
    /**
     * The fields are the ones read by the "value.age", "value.name" and "value.dept" expressions.
     */
    private static final long serialVersionUID = 1L;
    final String name;
    final int age;
    final Object dept;

    Person(String name, int age, Object dept) {
      this.name = name;
      this.age = age;
      this.dept = dept;
    }
  }
}
