package org.quarorio.modules.ehcache;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.search.attribute.AttributeExtractor;

import org.quarorio.toolkit.Toolkit;
import org.quarorio.toolkit.cache.ToolkitCache;
import org.quarorio.toolkit.collections.ToolkitMap;

/**
 * The clustered objects behind one cache manager's clustered caches, made through one connected
 * toolkit.
 */
public interface ToolkitInstanceFactory {

  /**
   * The connected toolkit through which the other methods make their objects.
   */
  Toolkit getToolkit();

  /**
   * The clustered cache holding the elements of the cache, keyed by portable key.
   */
  ToolkitCache<String, Serializable> getOrCreateToolkitCache(Ehcache cache);

  /**
   * The lock shared by the stores of the cache in this process.
   */
  Lock getOrCreateStoreLock(Ehcache cache);

  /**
   * The cluster-wide search attribute extractors of a cache, by attribute name.
   */
  ToolkitMap<String, AttributeExtractor> getOrCreateExtractorsMap(String cacheManagerName, String cacheName);

  /**
   * The type name of each search attribute a cache has indexed, by attribute name.
   */
  ToolkitMap<String, String> getOrCreateAttributeMap(String cacheManagerName, String cacheName);

  /**
   * Removes the clustered cache and the objects recorded for it.
   *
   * @return whether the cache existed
   */
  boolean destroy(String cacheManagerName, String cacheName);

  /**
   * Leaves the cluster; the clustered data stays.
   */
  void shutdown();
}
