/* Stand-in for the cache core's TerracottaClusteredInstanceHelper: finds and creates the clustering side's instance factory. */
package net.sf.ehcache.terracotta;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.config.TerracottaClientConfiguration;

/**
 * Creates the enterprise clustered instance factory. The core does not depend on the clustering
 * side, so the factory class is loaded by name.
 */
public class TerracottaClusteredInstanceHelper {

  private static final String                            FACTORY_CLASS =
      "net.sf.ehcache.terracotta.ExpressEnterpriseTerracottaClusteredInstanceFactory";
  private static final TerracottaClusteredInstanceHelper INSTANCE      = new TerracottaClusteredInstanceHelper();

  public static TerracottaClusteredInstanceHelper getInstance() {
    return INSTANCE;
  }

  /**
   * @param cacheConfigs the clustered caches' configurations, by name; the enterprise factory
   *          takes only the client configuration
   */
  public ClusteredInstanceFactory newClusteredInstanceFactory(Map<String, ?> cacheConfigs,
                                                              TerracottaClientConfiguration terracottaConfig) {
    try {
      // This stub always loads the enterprise factory, unlike the cache core, which chooses among
      // its clustered factories by what it finds on the classpath.
      return (ClusteredInstanceFactory) Class.forName(FACTORY_CLASS)
          .getConstructor(TerracottaClientConfiguration.class).newInstance(terracottaConfig);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) { throw (RuntimeException) e.getCause(); }
      throw new CacheException("Can't create the clustered instance factory", e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new CacheException("Can't create the clustered instance factory", e);
    }
  }
}
