/*
 * Builds a cache manager whose two caches overflow to off-heap and checks the query string the
 * update checker builds with no licence present. The string must carry the product, an unknown
 * licence type and number, and a storage size that totals both caches' off-heap limits.
 */
package net.sf.ehcache.util;

import static org.junit.Assert.assertTrue;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.junit.Test;

public class EnterpriseUpdateCheckerTest {

  @Test
  public void parametersWithoutLicenceReportTheConfiguredOffHeap() {
    CacheManager manager = new CacheManager(new Configuration().name("updates")
        .cache(new CacheConfiguration("a", 10).overflowToOffHeap(true).maxBytesLocalOffHeap("16m"))
        .cache(new CacheConfiguration("b", 10).overflowToOffHeap(true).maxBytesLocalOffHeap("4m")));
    try {
      String params = new EnterpriseUpdateChecker(manager).buildParamsString();
      assertTrue(params, params.contains("tc-product=cache-core+"));
      assertTrue(params, params.contains("type=unknown&number=unknown&source=cache-core"));
      // 16m plus 4m is 20 MiB, so the string must end with storage-size=20971520.
      assertTrue(params, params.endsWith("storage-size=" + (20L << 20)));
    } finally {
      manager.shutdown();
    }
  }
}
