/* Stand-in for the cache core's search Results: all results of one query. */
package net.sf.ehcache.search;

import java.util.List;

/**
 * The results of one query, and whether they carry aggregates.
 */
public interface Results {

  List<Result> all();

  int size();

  boolean hasAggregators();
}
