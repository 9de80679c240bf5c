/*
 * Tests restartable storage. Caches with the localRestartable strategy are built by Host over an
 * EhcacheRestartability. After the manager is shut down and reopened on the same directory, the
 * tests check that contents, element ids, configuration, transaction ids, soft locks and the
 * write-behind queue come back. They also cover queries on a restartable heap store, refusal of
 * the default disk path, and refusal of setting changes that alter the stored format. Host's
 * startup and dispose start and stop the restartability along with its manager.
 */
package net.sf.ehcache.store.restartability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.CacheStoreHelper;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.FeaturesManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Direction;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.aggregator.Count;
import net.sf.ehcache.search.aggregator.Min;
import net.sf.ehcache.search.expression.GreaterThan;
import net.sf.ehcache.search.expression.LessThan;
import net.sf.ehcache.search.expression.Not;
import net.sf.ehcache.store.Query;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.heap.RestartableHeapStore;
import net.sf.ehcache.store.offheap.OffHeapStoreFactory;
import net.sf.ehcache.transaction.SoftLock;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockID;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.TransactionID;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.transaction.TransactionIDFactoryImpl;
import net.sf.ehcache.util.UpdateChecker;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.writebehind.RestartableWriteBehindQueueManager;
import net.sf.ehcache.writer.writebehind.WriteBehind;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EhcacheRestartabilityTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void heapAndOffHeapStoresComeBackAfterRestart() throws Exception {
    File dir = folder.newFolder();
    // Both caches are created under one manager and so share Host's single restartability.
    CacheManager manager = manager(dir, heapCache("heap"), offHeapCache("offheap"));
    EhcacheRestartability restartability = ((Host) manager.getFeaturesManager()).restartability;
    for (String name : new String[] {"heap", "offheap"}) {
      Cache cache = manager.getCache(name);
      cache.put(new Element("a", "one"));
      cache.put(new Element("b", "two"));
      // After "a" is overwritten and "b" removed, each cache should hold only a=three.
      cache.put(new Element("a", "three"));
      cache.remove("b");
    }
    // In this first run the heap cache's element id sequence returns 1 on its first call.
    assertEquals(1, restartability.getElementIdSequence("heap").next());
    manager.shutdown();

    manager = manager(dir, heapCache("heap"), offHeapCache("offheap"));
    restartability = ((Host) manager.getFeaturesManager()).restartability;
    for (String name : new String[] {"heap", "offheap"}) {
      Cache cache = manager.getCache(name);
      assertEquals(name, "three", cache.get("a").getObjectValue());
      assertNull(name, cache.get("b"));
      assertEquals(name, 1, cache.getSize());
    }
    // After the restart the sequence continues far above its first-run value rather than at 2.
    assertTrue(restartability.getElementIdSequence("heap").next() > 25000);
    // The removeAll is itself stored, so the third run finds the heap cache empty while the
    // off-heap cache keeps its one entry.
    manager.getCache("heap").removeAll();
    manager.shutdown();

    manager = manager(dir, heapCache("heap"), offHeapCache("offheap"));
    assertEquals(0, manager.getCache("heap").getSize());
    assertEquals(1, manager.getCache("offheap").getSize());
    manager.shutdown();
  }

  @Test
  public void aSearchableHeapCacheAnswersQueriesByScanningItsElements() throws Exception {
    Attribute<String> name = new Attribute<String>("name");
    Attribute<Integer> age = new Attribute<Integer>("age");
    // The name attribute is read from the key and age from the value.
    CacheManager manager = manager(folder.newFolder(), heapCache("people").searchable(new Searchable()
        .addSearchAttribute(new SearchAttribute().name("name").expression("key"))
        .addSearchAttribute(new SearchAttribute().name("age").expression("value"))));
    Cache cache = manager.getCache("people");
    String[] names = {"Ann", "Bob", "Cid", "Dan", "Eve", "Fay"};
    int[] ages = {31, 45, 28, 52, 45, 19};
    for (int i = 0; i < names.length; i++) {
      cache.put(new Element(names[i], ages[i]));
    }
    Store store = new CacheStoreHelper(cache).getStore();
    // Ages over 30 are Ann 31, Bob 45, Dan 52 and Eve 45, which is 4 matches. Ordering by age
    // descending and then by name puts Bob before Eve, and max(3) drops Ann. Count still reports 4
    // on each row.
    Results older = store.executeQuery(new Query(cache, new GreaterThan("age", 30)).keys().attr(age)
        .order(age, Direction.DESCENDING).order(name, Direction.ASCENDING).max(3).agg(new Count()));
    assertEquals("[Dan 52 [4], Bob 45 [4], Eve 45 [4]]", older.all().stream()
        .map(r -> r.getKey() + " " + r.getAttribute(age) + " " + r.getAggregatorResults()).collect(Collectors.toList()).toString());
    // Not(age < 30) drops Cid and Fay. Grouping by age gives 31 for Ann, 45 for Bob and Eve, where
    // Min of the names is Bob, and 52 for Dan.
    Results byAge = store.executeQuery(new Query(cache, new Not(new LessThan("age", 30))).attr(age).groupBy(age)
        .order(age, Direction.ASCENDING).agg(new Count()).agg(new Min<String>(name)));
    assertEquals("[31 [1, Ann], 45 [2, Bob], 52 [1, Dan]]", byAge.all().stream()
        .map(r -> r.getAttribute(age) + " " + r.getAggregatorResults()).collect(Collectors.toList()).toString());
    manager.shutdown();
  }

  @Test
  public void storedCacheIsRecreatedAndAChangedConfigurationRefused() throws Exception {
    File dir = folder.newFolder();
    CacheManager manager = manager(dir, heapCache("c"));
    manager.getCache("c").put(new Element(1, "x"));
    manager.shutdown();

    // This manager is given no cache configurations, yet "c" is rebuilt from what was stored, data
    // included.
    manager = manager(dir);
    assertEquals("x", manager.getCache("c").get(1).getObjectValue());
    manager.shutdown();

    try {
      // Turning transactionalMode from OFF to LOCAL against the stored configuration is refused
      // when the manager is created.
      manager(dir, heapCache("c").transactionalMode("local"));
      fail();
    } catch (InvalidConfigurationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("transactionalMode was OFF, is now LOCAL"));
    }
  }

  @Test
  public void defaultDiskPathIsRefused() {
    CacheManager manager = new CacheManager(new Configuration());
    try {
      // A Configuration without a diskStore leaves the default path, which the restartability
      // refuses.
      new EhcacheRestartability(manager).getTransactionIDFactory();
      fail();
    } catch (InvalidConfigurationException e) {
      assertTrue(e.getMessage().contains("You must define a specific unique disk path"));
    } finally {
      manager.shutdown();
    }
  }

  @Test
  public void transactionIdsSoftLocksAndWriteBehindComeBackAfterRestart() throws Exception {
    File dir = folder.newFolder();
    CacheConfiguration config = heapCache("tx");
    // Built by hand without Host. In each of the three runs the soft lock manager and write-behind
    // queue are created before startup is called.
    CacheManager manager = new CacheManager(new Configuration().diskStore(dir.getPath()));
    EhcacheRestartability restartability = new EhcacheRestartability(manager);
    SoftLockManager locks = new RestartableSoftLockManager("tx", new Locks(), restartability);
    WriteBehind queue = new RestartableWriteBehindQueueManager(config, restartability);
    restartability.startup();
    TransactionID first = restartability.getTransactionIDFactory().createTransactionID();
    SoftLockID lockId = locks.createSoftLockID(first, "k", new Element("k", "new"), null);
    queue.write(new Element("k", "v"));
    queue.delete(new CacheEntry("gone", null));
    restartability.shutdown();
    manager.shutdown();

    manager = new CacheManager(new Configuration().diskStore(dir.getPath()));
    restartability = new EhcacheRestartability(manager);
    locks = new RestartableSoftLockManager("tx", new Locks(), restartability);
    queue = new RestartableWriteBehindQueueManager(config, restartability);
    restartability.startup();
    TransactionIDFactory ids = restartability.getTransactionIDFactory();
    assertTrue(ids.isPersistent());
    // The first transaction id in a fresh directory is "1".
    assertEquals(first.toString(), "1");
    // After the restart the next id is "2", so issued ids are not handed out again.
    assertEquals("2", ids.createTransactionID().toString());
    Set<SoftLock> recovered = locks.collectAllSoftLocksForTransactionID(first);
    assertEquals(1, recovered.size());
    assertEquals("k", locks.findSoftLockById(lockId).getKey());
    // The lock is cleared and the queue drained in this run, so the third run expects neither.
    locks.clearSoftLock(recovered.iterator().next());
    assertEquals(2, queue.getQueueSize());
    Writer writer = new Writer();
    queue.start(writer);
    // Waits on the writer's monitor, which write and delete notify, for up to 50 × 100 ms until
    // both operations arrive.
    synchronized (writer) {
      for (int i = 0; i < 50 && writer.done.size() < 2; i++) {
        writer.wait(100);
      }
    }
    queue.stop();
    // The queued operations reach the writer in the order they were queued.
    assertEquals("[write k, delete gone]", writer.done.toString());
    restartability.shutdown();
    manager.shutdown();

    manager = new CacheManager(new Configuration().diskStore(dir.getPath()));
    restartability = new EhcacheRestartability(manager);
    locks = new RestartableSoftLockManager("tx", new Locks(), restartability);
    queue = new RestartableWriteBehindQueueManager(config, restartability);
    restartability.startup();
    assertEquals(0, locks.collectAllSoftLocksForTransactionID(first).size());
    assertEquals(0, queue.getQueueSize());
    restartability.shutdown();
    manager.shutdown();
  }

  @Test
  public void transactionalCacheIsMadeAndKeepsItsTransactionIds() throws Exception {
    File dir = folder.newFolder();
    // Two runs on the same directory must issue ids 1 and then 2, so the id counter persists.
    for (String expected : new String[] {"1", "2"}) {
      CacheManager manager = manager(dir, heapCache("tx").transactionalMode("local"));
      TransactionIDFactory ids = manager.getOrCreateTransactionIDFactory();
      assertEquals(expected, ids.createTransactionID().toString());
      assertTrue(ids.isPersistent());
      manager.shutdown();
    }
  }

  @Test
  public void changedSettingsThatDecideTheStoredFormatAreRefused() {
    // Changing time-to-live and the heap entry bound is accepted, but enabling off-heap overflow
    // is refused.
    ConfigurationRules.validateConfig(heapCache("c"), heapCache("c").timeToLiveSeconds(60).maxEntriesLocalHeap(10));
    try {
      ConfigurationRules.validateConfig(heapCache("c"), offHeapCache("c"));
      fail();
    } catch (InvalidConfigurationException e) {
      assertTrue(e.getMessage().contains("overflowToOffHeap was false, is now true"));
    }
  }

  private static CacheConfiguration heapCache(String name) {
    // Synchronous writes are on, and Host passes that flag into every store it builds.
    return new CacheConfiguration(name, 0).persistence(new PersistenceConfiguration().strategy("localRestartable").synchronousWrites(true));
  }

  private static CacheConfiguration offHeapCache(String name) {
    return heapCache(name).maxBytesLocalOffHeap("4m").overflowToOffHeap(true);
  }

  private static CacheManager manager(File dir, CacheConfiguration... caches) {
    Configuration config = new Configuration().diskStore(dir.getPath());
    for (CacheConfiguration cache : caches) {
      config.cache(cache);
    }
    return new CacheManager(config, Host::new);
  }

  /**
   * Builds restartable stores as the features manager does once its licence check has passed.
   */
  private static final class Host implements FeaturesManager {
    private final EhcacheRestartability restartability;

    Host(CacheManager manager) {
      restartability = new EhcacheRestartability(manager);
    }

    @Override
    public Store createStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
      // A transactional cache is refused when the manager's transaction id factory is not
      // persistent.
      if (cache.getCacheConfiguration().getTransactionalMode() != CacheConfiguration.TransactionalMode.OFF
          && Boolean.FALSE.equals(cache.getCacheManager().getOrCreateTransactionIDFactory().isPersistent())) {
        throw new InvalidConfigurationException("Transactions system is already bootstrapped as non-persistent");
      }
      boolean synchronous = cache.getCacheConfiguration().getPersistenceConfiguration().getSynchronousWrites();
      // Caches with off-heap overflow get an off-heap restartable authority; all others get a
      // restartable heap store sized by the on-heap pool.
      if (cache.getCacheConfiguration().isOverflowToOffHeap()) {
        return OffHeapStoreFactory.createRestartableAuthority(restartability, cache, null, null, synchronous);
      }
      return RestartableHeapStore.create(restartability, synchronous, cache, onHeapPool);
    }

    @Override
    public void startup() {
      restartability.startup();
    }

    @Override
    public void dispose() {
      restartability.shutdown();
    }

    @Override
    public WriteBehind createWriteBehind(Cache cache) {
      throw new UnsupportedOperationException();
    }

    @Override
    public TransactionIDFactory createTransactionIDFactory() {
      // Returns the persistent factory only once the restartability has bootstrapped; before that
      // an in-memory factory is used.
      return restartability.bootstrapped() ? restartability.getTransactionIDFactory() : new TransactionIDFactoryImpl();
    }

    @Override
    public SoftLockManager createSoftLockManager(Ehcache cache, SoftLockFactory lockFactory) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UpdateChecker createUpdateChecker() {
      throw new UnsupportedOperationException();
    }
  }

  private static final class Locks implements SoftLockFactory {
    @Override
    public SoftLock newSoftLock(SoftLockManager manager, final Object key) {
      final ReentrantLock lock = new ReentrantLock();
      return new SoftLock() {
        public Object getKey() {
          return key;
        }

        public void lock() {
          lock.lock();
        }

        public boolean tryLock(long ms) {
          // The timeout is ignored, so the lock is tried once without waiting.
          return lock.tryLock();
        }

        public void unlock() {
          lock.unlock();
        }
      };
    }
  }

  private static final class Writer implements CacheWriter {
    /**
     * Guarded by the Writer's monitor: write and delete add to it and call notifyAll to wake the
     * waiting test thread.
     */
    private final List<String> done = new ArrayList<String>();

    public synchronized void write(Element element) {
      done.add("write " + element.getObjectKey());
      notifyAll();
    }

    public synchronized void delete(CacheEntry entry) {
      done.add("delete " + entry.getKey());
      notifyAll();
    }
  }
}
