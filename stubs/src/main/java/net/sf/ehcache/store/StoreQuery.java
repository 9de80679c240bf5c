/* Stand-in for the cache core's StoreQuery: a query as the store that runs it sees it. */
package net.sf.ehcache.store;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Direction;
import net.sf.ehcache.search.ExecutionHints;
import net.sf.ehcache.search.aggregator.AggregatorInstance;
import net.sf.ehcache.search.expression.Criteria;

/**
 * What a query asks of a store: the criteria to match and which parts of the matches to return,
 * how to order, group and cap them, and which aggregates to compute.
 */
public interface StoreQuery {

  /**
   * @return the cache that is searched
   */
  Cache getCache();

  /**
   * @return the criteria an element must match; null matches every element
   */
  Criteria getCriteria();

  boolean requestsKeys();

  boolean requestsValues();

  /**
   * @return the attributes whose values each result carries
   */
  List<Attribute<?>> requestedAttributes();

  /**
   * @return the orderings of the results, the first one sorting first
   */
  List<Ordering> getOrdering();

  /**
   * @return the attributes whose values form the groups; empty for a query without grouping
   */
  List<Attribute<?>> groupByAttributes();

  List<AggregatorInstance<?>> getAggregatorInstances();

  /**
   * @return the largest number of results wanted, or -1 for no cap
   */
  int maxResults();

  /**
   * @return the hints for the backend, or null if none were given
   */
  ExecutionHints getExecutionHints();

  /**
   * One ordering of the results: an attribute and a direction.
   */
  interface Ordering {

    Attribute<?> getAttribute();

    Direction getDirection();
  }
}
