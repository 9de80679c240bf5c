/*
 * Tests a caching tier that stacks an on-heap tier, capped by entry count, over off-heap memory.
 * Entries pushed out of the heap land off-heap, and a later get serves them from there without
 * calling the value source. Each test builds a manager with one cache, wraps that cache first in
 * an on-heap tier and then in the off-heap tier, and drives the tier through get with a supplier.
 * The manager is shut down in a finally block.
 */
package net.sf.ehcache.store.offheap.cachingtier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.offheap.OffHeapStoreFactory;

import org.junit.Test;

public class OffHeapCachingTierTest {

  @Test
  public void heapEvictionsLandOffHeapAndComeBack() throws Exception {
    // The second constructor argument caps the heap at 2 entries, and 1m of off-heap memory gives
    // the entries pushed out of the heap somewhere to go.
    CacheManager manager = new CacheManager(new Configuration().cache(new CacheConfiguration("tier", 2).maxBytesLocalOffHeap("1m")));
    try {
      Cache cache = manager.getCache("tier");
      OffHeapCachingTier<Serializable, Element> tier = OffHeapStoreFactory.createCachingTier(cache, null, OnHeapCachingTier.createOnHeapCache(cache, null));
      for (int i = 0; i < 5; i++) {
        final int key = i;
        tier.get(key, () -> new Element(key, "v" + key), false);
      }
      // Five keys fetched through a two-entry heap leave 2 on heap and the other 3 off-heap.
      assertEquals(2, tier.getInMemorySize());
      assertEquals(3, tier.getOffHeapSize());
      // Key 0 was fetched first, and contains reports false for it once the later keys have pushed
      // it down.
      assertFalse(tier.contains(0));

      // The supplier throws, so the test fails if the tier calls the source instead of finding key
      // 0 off-heap.
      Element back = tier.get(0, () -> {
        throw new AssertionError("the source must not be asked");
      }, false);
      assertEquals("v0", back.getObjectValue());
      assertTrue(tier.contains(0));
      // After key 0 comes back, contains is true again and the off-heap count still reads 3.
      assertEquals(3, tier.getOffHeapSize());

      assertEquals("v1", tier.remove(1).getObjectValue());
      // A supplier returning null yields null here, which shows that remove took key 1 out of both
      // tiers.
      assertEquals(null, tier.get(1, () -> null, false));
    } finally {
      manager.shutdown();
    }
  }

  @Test
  public void keyEvictedDownDuringItsOwnGetIsKept() throws Exception {
    // With a heap of one entry, every new key installed pushes the previous one down.
    CacheManager manager = new CacheManager(new Configuration().cache(new CacheConfiguration("tier", 1).maxBytesLocalOffHeap("1m")));
    try {
      Cache cache = manager.getCache("tier");
      OnHeapCachingTier<Object, Element> heap = OnHeapCachingTier.createOnHeapCache(cache, null);
      OffHeapCachingTier<Serializable, Element> tier = OffHeapStoreFactory.createCachingTier(cache, null, heap);
      tier.get("x", () -> new Element("x", "vx"), false);
      // a get of another key, made while "k" is installed, evicts "k" down off-heap at once
      heap.addListener((key, value) -> {
        if (key.equals("x")) {
          tier.get("z", () -> new Element("z", "vz"), false);
        }
      });
      // Fetching "k" displaces "x" from the one-slot heap, and that fires the listener registered
      // above.
      tier.get("k", () -> new Element("k", "vk"), false);
      // The supplier returns null, so "vk" can only come from the tier's own copy of "k".
      assertEquals("vk", tier.get("k", () -> null, false).getObjectValue());
    } finally {
      manager.shutdown();
    }
  }

  @Test
  public void fullTierMakesRoomForLargeValues() throws Exception {
    // One hundred values of 30 KiB come to about 3000 KiB, far beyond 512k, so the off-heap part
    // must evict to make room.
    CacheManager manager = new CacheManager(new Configuration().cache(new CacheConfiguration("tier", 2).maxBytesLocalOffHeap("512k")));
    try {
      Cache cache = manager.getCache("tier");
      OffHeapCachingTier<Serializable, Element> tier = OffHeapStoreFactory.createCachingTier(cache, null, OnHeapCachingTier.createOnHeapCache(cache, null));
      for (int i = 0; i < 100; i++) {
        final int key = i;
        tier.get(key, () -> new Element(key, new byte[30 * 1024]), false);
      }
      // About 17 values of 30 KiB fit in 512k, and more than 10 of them must still be held after
      // all that eviction.
      assertTrue(tier.getOffHeapSize() > 10);
      // Key 97, one of the last fetched, must still read back at its full 30720 bytes.
      assertEquals(30 * 1024, ((byte[]) tier.get(97, () -> null, false).getObjectValue()).length);
    } finally {
      manager.shutdown();
    }
  }
}
