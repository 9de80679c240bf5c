/* Stand-in for the cache core's CacheEventListener: told of puts, updates, removals, expiries and evictions in a cache. */
package net.sf.ehcache.event;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Listener for element events of a cache.
 */
public interface CacheEventListener {

  void notifyElementPut(Ehcache cache, Element element);

  void notifyElementUpdated(Ehcache cache, Element element);

  void notifyElementRemoved(Ehcache cache, Element element);

  void notifyElementExpired(Ehcache cache, Element element);

  void notifyElementEvicted(Ehcache cache, Element element);

  void notifyRemoveAll(Ehcache cache);
}
