/* Stand-in for the cache core's PersistenceConfiguration: a cache's persistence strategy. */
package net.sf.ehcache.config;

/**
 * How a cache keeps its data.
 */
public class PersistenceConfiguration {

  /**
   * Persistence strategies.
   */
  public enum Strategy {
    LOCALTEMPSWAP, LOCALRESTARTABLE, NONE, DISTRIBUTED
  }

  private Strategy strategy;
  private boolean synchronousWrites;

  public PersistenceConfiguration strategy(String strategy) {
    this.strategy = Strategy.valueOf(strategy.toUpperCase());
    return this;
  }

  public PersistenceConfiguration synchronousWrites(boolean synchronousWrites) {
    this.synchronousWrites = synchronousWrites;
    return this;
  }

  public Strategy getStrategy() {
    return strategy;
  }

  public boolean getSynchronousWrites() {
    return synchronousWrites;
  }
}
