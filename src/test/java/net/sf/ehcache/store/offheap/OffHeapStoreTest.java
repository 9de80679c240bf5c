/*
 * Tests off-heap stores built by the store factory on caches from one manager. The manager is shut
 * down after each test. The tests cover the single-store operations, reporting of expired and
 * evicted elements, refusal of an oversized element, and pinning that makes the store run out of
 * memory instead of evicting. They also check eviction between two stores sharing one pool, and
 * element encoding round trips. A small listener records evicted and expired elements so counts
 * can be checked against the store size.
 */
package net.sf.ehcache.store.offheap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.store.offheap.configuration.HeuristicPoolConfiguration;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolImpl;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;

import org.junit.After;
import org.junit.Test;

public class OffHeapStoreTest {

  /**
   * Four caches: "small" with 100k off-heap, "pinned" with the same size pinned in cache, plus "a"
   * and "b", where only "b" sets a lifespan (a 30 second time to live).
   */
  private final CacheManager manager = new CacheManager(new Configuration()
      .cache(new CacheConfiguration("small", 0).maxBytesLocalOffHeap("100k"))
      .cache(new CacheConfiguration("pinned", 0).maxBytesLocalOffHeap("100k").pinning(new PinningConfiguration().store("INCACHE")))
      .cache(new CacheConfiguration("a", 0)).cache(new CacheConfiguration("b", 0).timeToLiveSeconds(30)));

  @After
  public void shutdown() {
    manager.shutdown();
  }

  @Test
  public void storesReadsAndRemovesElements() {
    OffHeapStore store = OffHeapStoreFactory.createAuthority(manager.getCache("small"), null, null);
    assertTrue(store.put(new Element("k", "v1")));
    // A put returns true only for a new key; replacing k's value returns false.
    assertFalse(store.put(new Element("k", "v2")));
    assertEquals("v2", store.get("k").getObjectValue());
    // The existing element is returned and left in place, so k keeps v2.
    assertEquals("v2", store.putIfAbsent(new Element("k", "v3")).getObjectValue());
    assertNull(store.putIfAbsent(new Element("j", "w1")));
    assertEquals("w1", store.replace(new Element("j", "w2")).getObjectValue());
    assertNull(store.replace(new Element("absent", "x")));
    // The comparator matches values, and "other" is not j's current "w2", so nothing is replaced.
    assertFalse(store.replace(new Element("j", "other"), new Element("j", "w3"), (e1, e2) -> e1.getObjectValue().equals(e2.getObjectValue())));
    assertEquals("w2", store.remove("j").getObjectValue());
    assertNull(store.remove("j"));
    // Only k is left after j is removed.
    assertEquals(1, store.getSize());
    store.dispose();
  }

  @Test
  public void expiredElementsAreRemovedAndReported() {
    Cache cache = manager.getCache("small");
    List<Element> expired = new ArrayList<Element>();
    cache.getCacheEventNotificationService().registerListener(new Recorder(null, expired));
    OffHeapStore store = OffHeapStoreFactory.createAuthority(cache, null, null);
    long past = System.currentTimeMillis() - 10000;
    // This element lives one second and was created ten seconds ago, so it is already expired;
    // "fresh" uses no past times.
    store.put(new Element("old", "v", 1, past, past, 0, false, 1, 0, past));
    store.put(new Element("fresh", "v"));
    store.expireElements();
    assertNull(store.get("old"));
    assertEquals("fresh", store.get("fresh").getObjectKey());
    assertEquals(1, expired.size());
    store.dispose();
  }

  @Test
  public void fullStoreEvictsWithNotices() {
    Cache cache = manager.getCache("small");
    List<Element> evicted = new ArrayList<Element>();
    cache.getCacheEventNotificationService().registerListener(new Recorder(evicted, null));
    OffHeapStore store = OffHeapStoreFactory.createAuthority(cache, null, null);
    // About 300k of values go into a 100k store, which forces evictions.
    for (int i = 0; i < 300; i++) {
      store.put(new Element(i, new byte[1000]));
    }
    assertTrue(store.getOffHeapSizeInBytes() <= 100 * 1024);
    // Every element put is either still stored or reported as evicted, so no eviction goes
    // unreported.
    assertEquals(300, store.getSize() + evicted.size());
    assertTrue(evicted.size() > 0);
    try {
      // One value larger than the whole store is refused with an exception rather than cleared
      // room for.
      store.put(new Element("huge", new byte[200 * 1024]));
      fail();
    } catch (CacheException e) {
      assertTrue(e.getMessage().contains("too large"));
    }
    store.dispose();
  }

  @Test
  public void pinnedCacheRefusesToEvict() {
    OffHeapStore store = OffHeapStoreFactory.createAuthority(manager.getCache("pinned"), null, null);
    // A pinned store does not evict, so everything put before the error is still there.
    assertEquals(putUntilOutOfMemory(store), store.getSize());
    store.dispose();
  }

  /**
   * Counts the puts that succeeded; the put that throws is not counted. Fails if all 300 fit.
   */
  private static int putUntilOutOfMemory(OffHeapStore store) {
    int stored = 0;
    try {
      for (; stored < 300; stored++) {
        store.put(new Element(stored, new byte[1000]));
      }
      fail();
    } catch (OutOfMemoryError e) {
      // a pinned store that can get no more room
    }
    return stored;
  }

  @Test
  public void storesSharingAPoolEvictFromEachOther() {
    OffHeapPoolImpl pool = new OffHeapPoolImpl(new HeuristicPoolConfiguration("manager", 200 * 1024, 2));
    OffHeapStore a = OffHeapStoreFactory.createAuthority(manager.getCache("a"), pool, null);
    OffHeapStore b = OffHeapStoreFactory.createAuthority(manager.getCache("b"), pool, null);
    for (int i = 0; i < 300; i++) {
      a.put(new Element(i, new byte[1000]));
    }
    int aloneInPool = a.getSize();
    // On its own, "a" keeps more than 100 of its 300 elements, but not all of them.
    assertTrue(aloneInPool > 100 && aloneInPool < 300);
    for (int i = 0; i < 50; i++) {
      b.put(new Element(i, new byte[1000]));
    }
    assertEquals(50, b.getSize());
    // Room for "b" comes out of "a", whose size drops below what it held alone.
    assertTrue(a.getSize() < aloneInPool);
    a.dispose();
    // Disposing of "a" leaves only the accessor of "b" in the pool.
    assertEquals(1, pool.getPoolAccessors().size());
  }

  @Test
  public void pinnedStoreTakesSpaceFromItsPoolNeighbours() {
    OffHeapPoolImpl pool = new OffHeapPoolImpl(new HeuristicPoolConfiguration("manager", 224 * 1024, 2));
    OffHeapStore a = OffHeapStoreFactory.createAuthority(manager.getCache("a"), pool, null);
    OffHeapStore pinned = OffHeapStoreFactory.createAuthority(manager.getCache("pinned"), pool, null);
    for (int i = 0; i < 300; i++) {
      a.put(new Element(i, new byte[1000]));
    }
    assertTrue(putUntilOutOfMemory(pinned) > 100);
    // The pinned store's puts evicted every element of "a" from the shared pool.
    assertEquals(0, a.getSize());
  }

  @Test
  public void elementRoundTripKeepsTimesLifespanAndId() {
    CacheConfiguration config = manager.getCache("b").getCacheConfiguration();
    EhcacheElementPortability portability = new EhcacheElementPortability(config);
    // Version 7, creation 5500, last access 6000, hit count 3, own lifespan with time to live 10
    // and time to idle 20, last update 7000.
    Element own = new Element("k", "v", 7, 5500, 6000, 3, false, 10, 20, 7000);
    ElementIdHelper.setId(own, 42);
    Element back = portability.decode(portability.encode(own));
    assertEquals("v", back.getObjectValue());
    assertEquals(7, back.getVersion());
    // Creation comes back as 5000, not 5500, and the hit count of 3 is not kept.
    assertEquals(5000, back.getCreationTime());
    assertEquals(6000, back.getLastAccessTime());
    assertEquals(7000, back.getLastUpdateTime());
    assertEquals(10, back.getTimeToLive());
    assertEquals(20, back.getTimeToIdle());
    assertEquals(42, ElementIdHelper.getId(back));
    assertEquals(0, back.getHitCount());

    Element defaulted = portability.decode(portability.encode(new Element("d", null)));
    assertTrue(defaulted.usesCacheDefaultLifespan());
    // A default-lifespan element takes its time to live from cache "b", which is 30 seconds.
    assertEquals(30, defaulted.getTimeToLive());
    assertNull(defaulted.getObjectValue());
    assertFalse(ElementIdHelper.hasId(defaulted));
    try {
      // 9 is not a known leading encoding byte, so decoding fails with a cache exception that
      // names it.
      portability.decode(ByteBuffer.wrap(new byte[] {9}));
      fail();
    } catch (CacheException e) {
      assertTrue(e.getMessage().contains("Unknown Element encoding 9"));
    }
  }

  /**
   * Either list may be null, and that kind of event is then ignored; all other events are dropped.
   */
  static class Recorder implements CacheEventListener {
    private final List<Element> evicted;
    private final List<Element> expired;

    Recorder(List<Element> evicted, List<Element> expired) {
      this.evicted = evicted;
      this.expired = expired;
    }

    public void notifyElementEvicted(Ehcache cache, Element element) {
      if (evicted != null) {
        evicted.add(element);
      }
    }

    public void notifyElementExpired(Ehcache cache, Element element) {
      if (expired != null) {
        expired.add(element);
      }
    }

    public void notifyElementPut(Ehcache cache, Element element) {
    }

    public void notifyElementUpdated(Ehcache cache, Element element) {
    }

    public void notifyElementRemoved(Ehcache cache, Element element) {
    }

    public void notifyRemoveAll(Ehcache cache) {
    }
  }
}
