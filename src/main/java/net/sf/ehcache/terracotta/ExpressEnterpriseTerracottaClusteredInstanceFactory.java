/*
 * Makes the enterprise clustered instance factory available in this package, passing the client
 * configuration straight to the parent constructor.
 */
package net.sf.ehcache.terracotta;

import net.sf.ehcache.config.TerracottaClientConfiguration;

import org.quarorio.modules.ehcache.store.EnterpriseTerracottaClusteredInstanceFactory;

public class ExpressEnterpriseTerracottaClusteredInstanceFactory extends EnterpriseTerracottaClusteredInstanceFactory {
    public ExpressEnterpriseTerracottaClusteredInstanceFactory(TerracottaClientConfiguration terracottaClientConfiguration) {
        super(terracottaClientConfiguration);
    }
}
