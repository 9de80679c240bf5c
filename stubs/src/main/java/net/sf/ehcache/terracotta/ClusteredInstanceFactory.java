/* Stand-in for the cache core's ClusteredInstanceFactory: what the core asks of the clustering side. */
package net.sf.ehcache.terracotta;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.store.Store;

/**
 * Makes and removes clustered caches for one cluster connection.
 */
public interface ClusteredInstanceFactory {

  /**
   * A store whose elements live in the cluster, for a clustered cache.
   */
  Store createStore(Ehcache cache);

  CacheCluster getTopology();

  /**
   * Removes the clustered cache and its data; false when no such cache exists.
   */
  boolean destroyCache(String cacheManagerName, String cacheName);

  /**
   * Leaves the cluster.
   */
  void shutdown();
}
