package com.symelia.search;

import java.util.List;

import com.symelia.search.aggregator.Aggregator;

/**
 * The rows of a search, the aggregators run over every matched entry, and whether anything matched.
 */
public class SearchResult<T extends IndexQueryResult> {

  private final List<T> queryResults;
  private final List<Aggregator> aggregators;
  /**
   * False when no entry matched the criteria at all.
   */
  private final boolean anyCriteriaMatch;

  SearchResult(List<T> queryResults, List<Aggregator> aggregators, boolean anyCriteriaMatch) {
    this.queryResults = queryResults;
    this.aggregators = aggregators;
    this.anyCriteriaMatch = anyCriteriaMatch;
  }

  public List<T> getQueryResults() {
    return queryResults;
  }

  /**
   * Run over every matched entry, not only the returned rows, so a Count can exceed
   * getQueryResults().size() when maxResults cut the rows.
   */
  public List<Aggregator> getAggregators() {
    return aggregators;
  }

  public boolean isAnyCriteriaMatch() {
    return anyCriteriaMatch;
  }
}
