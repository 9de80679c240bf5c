/*
 * Adds license-based fields to the parameters sent by the version check. The constructor starts
 * from the product name and version, with "unknown" type and number. A resolved license overrides
 * these. The storage size is added on every parameter refresh, read from the cache manager's
 * configuration.
 */
package net.sf.ehcache.util;

import net.sf.ehcache.CacheManager;

import org.quarorio.license.License;
import org.quarorio.license.ehcache.LicenseManager;

/**
 * Enterprise enhancements to checking for newer versions of Ehcache.
 * <p>
 * This class is not for general use.
 */
public class EnterpriseUpdateChecker extends UpdateChecker {
  private CacheManager cacheManager;

  public EnterpriseUpdateChecker(CacheManager cacheManager) {
    this.cacheManager = cacheManager;

    final ProductInfo pi = new ProductInfo();

    final License license = LicenseManager.getLicense();

    String tcProduct = pi.getName() + " " + pi.getVersion();
    String type = "unknown";
    String number = "unknown";
    String source = pi.getName();

    if (license != null) {
      tcProduct = license.product() + " " + pi.getVersion();
      type = license.type();
      number = license.number();

      // Only these two license product names change the source. Any other licensed product keeps
      // the plain product name.
      if ("BigMemory Max".equals(license.product())) {
          source = "BigMemory L1";
      } else if ("BigMemory Go".equals(license.product())) {
          source = "BigMemory Go";
      }
    }

    putUrlSafe("tc-product", tcProduct);
    putUrlSafe("type", type);
    putUrlSafe("number", number);
    putUrlSafe("source", source);
  }

  @Override
  protected void updateParams() {
    super.updateParams();
    // Comes after the base parameters, so the total configured offheap size is re-read from the
    // stored cache manager on every refresh.
    putUrlSafe("storage-size", Long.toString(cacheManager.getConfiguration().getTotalConfiguredOffheap()));
  }
}
