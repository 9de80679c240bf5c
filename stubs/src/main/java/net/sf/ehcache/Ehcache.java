/* Stand-in for the cache core's Ehcache: the cache interface that stores and listeners see. */
package net.sf.ehcache;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;

/**
 * A named cache.
 */
public interface Ehcache {

  String getName();

  CacheConfiguration getCacheConfiguration();

  CacheManager getCacheManager();

  RegisteredEventListeners getCacheEventNotificationService();
}
