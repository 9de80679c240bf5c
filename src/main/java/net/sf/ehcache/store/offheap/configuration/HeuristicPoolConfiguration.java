package net.sf.ehcache.store.offheap.configuration;

/**
 * Sizing of a cache manager's shared off-heap pool: the pool holds the whole bound, while each
 * cache's map is striped for its even share among the caches sharing the pool.
 */
public class HeuristicPoolConfiguration extends HeuristicConfiguration {

  public HeuristicPoolConfiguration(String name, long maximumSize, int cacheCount) {
    // A cache count of zero or less counts as one. For example, a 64MB pool with 4 caches gives
    // each map a 16MB share and 16 segments.
    super(name, maximumSize, maximumSize / Math.max(1, cacheCount));
  }
}
