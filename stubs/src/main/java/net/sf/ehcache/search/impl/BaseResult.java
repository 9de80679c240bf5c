/* Stand-in for the cache core's BaseResult: a result that checks what its query asked for. */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.List;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.store.StoreQuery;

/**
 * Base of the results: hands out the key, the value, an attribute or the aggregates only if the
 * query asked for them, and reads them from the subclass.
 */
public abstract class BaseResult implements Result {

  private final StoreQuery query;
  private volatile List<Object> aggregateResults = Collections.emptyList();

  public BaseResult(StoreQuery query) {
    this.query = query;
  }

  /**
   * @param aggregateResults the aggregate values, in the order of the query's aggregators
   */
  public void setAggregateResults(List<Object> aggregateResults) {
    this.aggregateResults = Collections.unmodifiableList(aggregateResults);
  }

  public Object getKey() {
    if (!query.requestsKeys()) {
      throw new SearchException("keys not included in query");
    }
    return basicGetKey();
  }

  public Object getValue() {
    if (!query.requestsValues()) {
      throw new SearchException("values not included in query");
    }
    return basicGetValue();
  }

  @SuppressWarnings("unchecked")
  public <T> T getAttribute(Attribute<T> attribute) {
    if (!query.requestedAttributes().contains(attribute)) {
      throw new SearchException("Attribute [" + attribute + "] not included in query");
    }
    return (T) basicGetAttribute(attribute.getAttributeName());
  }

  public List<Object> getAggregatorResults() {
    if (query.getAggregatorInstances().isEmpty()) {
      throw new SearchException("No aggregators present in query");
    }
    return aggregateResults;
  }

  protected abstract Object basicGetKey();

  protected abstract Object basicGetValue();

  protected abstract Object basicGetAttribute(String name);
}
