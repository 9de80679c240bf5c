/* Stand-in for the cache core's search Results: all results of one query. */
package net.sf.ehcache.search;

import java.util.List;

/**
 * The results of one query, and which parts of each result the query asked for.
 */
public interface Results {

  List<Result> all();

  int size();

  boolean hasKeys();

  boolean hasValues();

  boolean hasAttributes();

  boolean hasAggregators();

  /**
   * Releases what the results hold in their backend; call it once the results are no longer read.
   */
  void discard();
}
