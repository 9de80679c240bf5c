/* Stand-in for the cache core's search ExecutionHints: tuning hints given with a query. */
package net.sf.ehcache.search;

/**
 * Hints on how a query should be run; they never change which results are found.
 */
public class ExecutionHints {

  /**
   * Number of results fetched per batch when no batch size was set.
   */
  public static final int DEFAULT_RESULT_BATCH_SIZE = 1000;

  public int getResultBatchSize() {
    // Fixed here; Ehcache returns the batch size set on the hints.
    return DEFAULT_RESULT_BATCH_SIZE;
  }
}
