/* Stand-in for the cache core's GroupedResultImpl: the result for one group of matched elements. */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.store.StoreQuery;

/**
 * The result for one group of a group-by query: the group's attribute values and its aggregates. A
 * group has no single key or value.
 */
public class GroupedResultImpl extends BaseResult {

  private final Map<String, Object> attributes;
  private final Map<String, Object> groupByValues;

  /**
   * @param sortAttributes the values the backend ordered this group by; the groups arrive already
   *          ordered, so they are not kept
   * @param groupByValues the values of the group-by attributes that make up this group
   */
  public GroupedResultImpl(StoreQuery query, Map<String, Object> attributes, Object[] sortAttributes,
                           List<Object> aggregatorResults, Map<String, Object> groupByValues) {
    super(query);
    this.attributes = attributes;
    this.groupByValues = Collections.unmodifiableMap(groupByValues);
    setAggregateResults(aggregatorResults);
  }

  public Map<String, Object> getGroupByValues() {
    return groupByValues;
  }

  @Override
  protected Object basicGetKey() {
    throw new SearchException("Keys not available for group-by queries");
  }

  @Override
  protected Object basicGetValue() {
    throw new SearchException("Values not available for group-by queries");
  }

  /**
   * A requested attribute that is also grouped by reads the group's value.
   */
  @Override
  protected Object basicGetAttribute(String name) {
    return attributes.containsKey(name) ? attributes.get(name) : groupByValues.get(name);
  }

  @Override
  public String toString() {
    return "GroupedResultImpl [groupByValues=" + groupByValues + ", attributes=" + attributes + "]";
  }
}
