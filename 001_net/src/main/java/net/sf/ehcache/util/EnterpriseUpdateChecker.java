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

    /**
     * Constructor.
     */
    public EnterpriseUpdateChecker(CacheManager cacheManager) {
        super();
        this.cacheManager = cacheManager;
        // Without a license only the base parameters are sent; product, type, number and source
        // are added only when one is found.
        License license = LicenseManager.getLicense();

        if (license != null) {
            putUrlSafe("tc-product", license.product() + " " + new ProductInfo().getVersion());
            putUrlSafe("type", license.type());
            putUrlSafe("number", license.number());
            // Products other than these two send no source parameter.
            if ("BigMemory Max".equals(license.product())) {
                putUrlSafe("source", "BigMemory L1");
            } else if ("BigMemory Go".equals(license.product())) {
                putUrlSafe("source", "BigMemory Go");
            }
        }
    }

    @Override
    protected void updateParams() {
        // Base parameters go first, then storage-size, the total offheap configured in this cache
        // manager.
        super.updateParams();
        // reports the configured offheap size
        putUrlSafe("storage-size", Long.toString(cacheManager.getConfiguration().getTotalConfiguredOffheap()));
    }

}
