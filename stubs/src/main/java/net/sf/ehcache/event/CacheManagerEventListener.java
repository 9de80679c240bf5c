/* Stand-in for the cache core's CacheManagerEventListener: told when a manager starts, stops or adds a cache. */
package net.sf.ehcache.event;

import net.sf.ehcache.CacheException;

/**
 * Listener for a cache manager's events.
 */
public interface CacheManagerEventListener {

  void init() throws CacheException;

  void dispose() throws CacheException;

  void notifyCacheAdded(String cacheName);
}
