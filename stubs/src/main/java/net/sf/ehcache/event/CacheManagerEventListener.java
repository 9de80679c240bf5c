/* Stand-in for the cache core's CacheManagerEventListener: told when a manager starts, stops, adds or removes a cache. */
package net.sf.ehcache.event;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Status;

/**
 * Listener for a cache manager's events.
 */
public interface CacheManagerEventListener {

  void init() throws CacheException;

  Status getStatus();

  void dispose() throws CacheException;

  void notifyCacheAdded(String cacheName);

  void notifyCacheRemoved(String cacheName);
}
