/* Stand-in for the cache core's CacheStoreHelper: hands out the store behind a cache. */
package net.sf.ehcache;

import net.sf.ehcache.store.Store;

/**
 * Gives access to the store a cache was built with.
 */
public class CacheStoreHelper {
  private final Cache cache;

  public CacheStoreHelper(Cache cache) {
    this.cache = cache;
  }

  public Store getStore() {
    return cache.getStore();
  }
}
