/* Stand-in for the cache core's CacheOperationOutcomes: outcome enums of cache-level operations. */
package net.sf.ehcache;

/**
 * Outcomes of cache-level operations, as recorded by the statistics observers.
 */
public interface CacheOperationOutcomes {

  /**
   * Outcome of an eviction.
   */
  enum EvictionOutcome {
    SUCCESS
  }
}
