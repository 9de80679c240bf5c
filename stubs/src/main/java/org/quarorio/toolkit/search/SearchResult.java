/* Stand-in for the cluster toolkit's search result: one row of a query's answer. */
package org.quarorio.toolkit.search;

import java.util.List;
import java.util.Map;

import org.quarorio.toolkit.internal.search.IndexedEntry;

/**
 * One matched entry, or with group-by one group. Key and value are null unless requested (and
 * always for a group); attributes hold the requested ones the entry has (for a group, those of its
 * first entry); aggregator results are over all matches, or over the group's.
 */
public class SearchResult extends IndexedEntry {

  private final Map<String, Object> groupByValues;
  private final List<Object>        aggregatorResults;

  SearchResult(Object key, Object value, Map<String, Object> attributes, Map<String, Object> groupByValues,
               List<Object> aggregatorResults) {
    super(key, value, attributes);
    this.groupByValues = groupByValues;
    this.aggregatorResults = aggregatorResults;
  }

  /**
   * The group-by attribute values of this group; empty without group-by.
   */
  public Map<String, Object> getGroupByValues() {
    return groupByValues;
  }

  public List<Object> getAggregatorResults() {
    return aggregatorResults;
  }
}
