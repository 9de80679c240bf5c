/* Stand-in for the cluster toolkit's Toolkit: one client's entry to the clustered maps, caches, locks and features. */
package org.quarorio.toolkit;

import java.util.concurrent.locks.Lock;

import org.quarorio.toolkit.cache.ToolkitCache;
import org.quarorio.toolkit.cluster.ClusterInfo;
import org.quarorio.toolkit.collections.ToolkitMap;

/**
 * A connected client of the cluster. Objects are looked up by name; the same name gives the same
 * clustered data to every client of the cluster, in this process or another.
 */
public interface Toolkit {

  /**
   * Gets or creates the clustered map of that name; keys and values must be serializable and of
   * the given classes.
   */
  <K, V> ToolkitMap<K, V> getMap(String name, Class<K> keyClass, Class<V> valueClass);

  /**
   * Gets or creates the clustered, searchable cache of that name. Caches and maps have separate
   * name spaces.
   */
  <V> ToolkitCache<String, V> getCache(String name, Class<V> valueClass);

  /**
   * The lock of that name, shared by every client of the cluster in this process.
   */
  Lock getLock(String name);

  <T> T getFeature(ToolkitFeatureType<T> type);

  ClusterInfo getClusterInfo();
}
