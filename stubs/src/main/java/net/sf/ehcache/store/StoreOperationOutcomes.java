/* Stand-in for the cache core's StoreOperationOutcomes: outcome enums of store operations. */
package net.sf.ehcache.store;

/**
 * Outcomes of store operations, as recorded by the statistics observers.
 */
public interface StoreOperationOutcomes {

  /**
   * Get outcome.
   */
  enum GetOutcome {
    HIT, MISS
  }

  /**
   * Put outcome.
   */
  enum PutOutcome {
    ADDED, UPDATED
  }

  /**
   * Remove outcome.
   */
  enum RemoveOutcome {
    SUCCESS
  }
}
