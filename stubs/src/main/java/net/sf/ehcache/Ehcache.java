/* Stand-in for the cache core's Ehcache: the cache interface that stores and listeners see. */
package net.sf.ehcache;

import java.util.List;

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

  void put(Element element);

  Element get(Object key);

  Element getQuiet(Object key);

  boolean remove(Object key);

  List getKeys();

  int getSize();

  Status getStatus();

  boolean isSearchable();
}
