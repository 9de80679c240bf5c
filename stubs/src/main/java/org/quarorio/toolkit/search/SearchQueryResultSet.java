/* Stand-in for the cluster toolkit's SearchQueryResultSet: the answer to one query. */
package org.quarorio.toolkit.search;

import java.util.List;

/**
 * The rows of a query and its aggregates over all matched entries. Rows are given only when keys,
 * values, attributes or groups were asked for. Reading after close is refused.
 */
public class SearchQueryResultSet {

  private final List<SearchResult> results;
  private final List<Object>       aggregatorResults;
  private final boolean            anyCriteriaMatched;
  private volatile boolean         closed;

  SearchQueryResultSet(List<SearchResult> results, List<Object> aggregatorResults, boolean anyCriteriaMatched) {
    this.results = results;
    this.aggregatorResults = aggregatorResults;
    this.anyCriteriaMatched = anyCriteriaMatched;
  }

  public List<SearchResult> getResults() {
    checkOpen();
    return results;
  }

  public List<Object> getAggregatorResults() {
    checkOpen();
    return aggregatorResults;
  }

  public boolean anyCriteriaMatched() {
    return anyCriteriaMatched;
  }

  public void close() {
    closed = true;
  }

  private void checkOpen() {
    if (closed) { throw new IllegalStateException("Result set is closed"); }
  }
}
