package org.quarorio.examples;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.EnterpriseFeaturesManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.quarorio.license.LicenseException;

/**
 * Plays the cache core's part: a CacheManager that builds the EnterpriseFeaturesManager, as the
 * core does, and asks it for the store of an off-heap cache. Without a licence key the features
 * manager refuses at its licence check, and this says why.
 */
public class OffHeapCacheExample {

  public static void main(String[] args) {
    // The second argument caps the heap at 100 entries; the rest may overflow into 64 MB off-heap,
    // which is what needs the enterprise features.
    Configuration configuration = new Configuration().name("example")
        .cache(new CacheConfiguration("offheap", 100).overflowToOffHeap(true).maxBytesLocalOffHeap("64m"));
    try {
      // A refused licence comes out of building the manager or its store as LicenseException and
      // ends at the catch with exit status 1.
      CacheManager manager = new CacheManager(configuration, EnterpriseFeaturesManager::new);
      Cache cache = manager.getCache("offheap");
      cache.put(new Element("greeting", "hello"));
      System.out.println("The off-heap cache holds " + cache.get("greeting"));
      manager.shutdown();
    } catch (LicenseException e) {
      System.err.println("Stopped at the licence check: " + e.getMessage());
      System.exit(1);
    }
  }
}
