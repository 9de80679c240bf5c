/* Stand-in for the cache core's search Result: one row of a query's results. */
package net.sf.ehcache.search;

import java.util.List;

/**
 * One result of a query: a matched element's key, value and attributes, or the aggregates of a
 * group. Asking for a part the query did not request throws a SearchException.
 */
public interface Result {

  Object getKey();

  Object getValue();

  <T> T getAttribute(Attribute<T> attribute);

  /**
   * The aggregate values, in the order of the query's aggregators.
   */
  List<Object> getAggregatorResults();
}
