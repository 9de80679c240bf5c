/* Stand-in for the cache core's ResultsImpl: the list of results of one query. */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.List;

import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/**
 * The results of one query as a read-only list. Which parts the query asked for, and the backend's
 * clean-up, are taken as the callers pass them; only whether there are aggregates is kept.
 */
public class ResultsImpl implements Results {

  private final List<Result> results;
  private final boolean hasAggregators;

  public ResultsImpl(List<? extends Result> results, boolean hasKeys, boolean hasValues, boolean hasAttributes,
                     boolean hasAggregators) {
    // Unlike the cache core's ResultsImpl, this stub drops the key, value and attribute flags.
    this.results = Collections.unmodifiableList(results);
    this.hasAggregators = hasAggregators;
  }

  public ResultsImpl(List<? extends Result> results, boolean hasKeys, boolean hasValues, boolean hasAttributes,
                     boolean hasAggregators, Runnable onDiscard) {
    this(results, hasKeys, hasValues, hasAttributes, hasAggregators);
  }

  public List<Result> all() {
    return results;
  }

  public int size() {
    return results.size();
  }

  public boolean hasAggregators() {
    return hasAggregators;
  }
}
