package com.quarorio.entity.ehcache;

/**
 * Names of the clustered objects that back a cache manager's caches. A name holds the cache
 * manager name and the cache name, each with '|' and '\' escaped, so distinct pairs never share a
 * name and '|' can separate further parts (as the search maps' suffixes do).
 */
public final class EhcacheEntitiesNaming {

  private static final String PREFIX    = "cache";
  private static final String SEPARATOR = "|";

  private EhcacheEntitiesNaming() {
    //
  }

  /**
   * Manager "a|b" with cache "c" gives cache|a\|b|c, distinct from manager "a" with cache "b|c",
   * which gives cache|a|b\|c.
   */
  public static String getToolkitCacheNameFor(String cacheManagerName, String cacheName) {
    return PREFIX + SEPARATOR + escape(cacheManagerName) + SEPARATOR + escape(cacheName);
  }

  private static String escape(String name) {
    // Backslashes go first; escaped after, they would double the ones just put before '|'.
    return name.replace("\\", "\\\\").replace(SEPARATOR, "\\" + SEPARATOR);
  }
}
