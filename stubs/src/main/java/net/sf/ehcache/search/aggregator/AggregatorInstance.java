/* Stand-in for the cache core's AggregatorInstance: one aggregate function asked by a query. */
package net.sf.ehcache.search.aggregator;

import net.sf.ehcache.search.Attribute;

/**
 * An aggregate function over the values of one attribute of the matching elements. The backend
 * that runs the query computes it; the kind of function is given by the implementing class.
 *
 * @param <T> the type of the aggregate's result
 */
public interface AggregatorInstance<T> {

  /**
   * @return the aggregated attribute, or null for a function over whole elements (count)
   */
  Attribute<?> getAttribute();
}
