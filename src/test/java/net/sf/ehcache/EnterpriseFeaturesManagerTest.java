/*
 * Builds a cache manager whose one cache overflows to off-heap, with enterprise features supplied
 * through the manager's factory argument. It expects construction to fail with a LicenseException
 * saying a Terracotta license key is required.
 */
package net.sf.ehcache;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.junit.Test;
import org.quarorio.license.LicenseException;

public class EnterpriseFeaturesManagerTest {

  @Test
  public void theHostsFeaturesManagerStopsAtTheLicenceCheck() {
    Configuration configuration = new Configuration().name("host")
        .cache(new CacheConfiguration("offheap", 10).overflowToOffHeap(true).maxBytesLocalOffHeap("8m"));
    try {
      new CacheManager(configuration, EnterpriseFeaturesManager::new);
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Terracotta license key is required"));
    }
  }
}
