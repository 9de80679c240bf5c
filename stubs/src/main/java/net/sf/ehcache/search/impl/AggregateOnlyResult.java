/* Stand-in for the cache core's AggregateOnlyResult: a result carrying only aggregates. */
package net.sf.ehcache.search.impl;

import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.store.StoreQuery;

/**
 * The one result of a query whose matches are summed up by aggregates alone: it has no key, value
 * or attributes.
 */
public class AggregateOnlyResult extends BaseResult {

  public AggregateOnlyResult(StoreQuery query) {
    super(query);
  }

  @Override
  protected Object basicGetKey() {
    throw new SearchException("Aggregate only result: no key");
  }

  @Override
  protected Object basicGetValue() {
    throw new SearchException("Aggregate only result: no value");
  }

  @Override
  protected Object basicGetAttribute(String name) {
    throw new SearchException("Aggregate only result: no attribute " + name);
  }

  @Override
  public String toString() {
    return "AggregateOnlyResult " + getAggregatorResults();
  }
}
