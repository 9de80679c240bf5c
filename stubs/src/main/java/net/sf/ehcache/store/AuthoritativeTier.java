/* Stand-in for the cache core's AuthoritativeTier: the store that holds every entry behind a caching tier. */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * The authority behind a caching tier: fault marks an entry as held by the caching tier, flush
 * releases it.
 */
public interface AuthoritativeTier extends Store {

  Element fault(Object key, boolean updateStats);

  boolean putFaulted(Element element);

  boolean flush(Element element);
}
