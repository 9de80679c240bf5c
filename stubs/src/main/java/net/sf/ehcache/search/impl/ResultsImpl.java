/* Stand-in for the cache core's ResultsImpl: the list of results of one query. */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.List;

import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/**
 * The results of one query as a read-only list, with what the query asked for. Discarding runs the
 * backend's clean-up, once.
 */
public class ResultsImpl implements Results {

  private final List<Result> results;
  private final boolean hasKeys;
  private final boolean hasValues;
  private final boolean hasAttributes;
  private final boolean hasAggregators;
  private Runnable onDiscard;

  public ResultsImpl(List<? extends Result> results, boolean hasKeys, boolean hasValues, boolean hasAttributes,
                     boolean hasAggregators) {
    this(results, hasKeys, hasValues, hasAttributes, hasAggregators, null);
  }

  /**
   * @param onDiscard run by the first call to discard, or null if nothing needs releasing
   */
  public ResultsImpl(List<? extends Result> results, boolean hasKeys, boolean hasValues, boolean hasAttributes,
                     boolean hasAggregators, Runnable onDiscard) {
    this.results = Collections.unmodifiableList(results);
    this.hasKeys = hasKeys;
    this.hasValues = hasValues;
    this.hasAttributes = hasAttributes;
    this.hasAggregators = hasAggregators;
    this.onDiscard = onDiscard;
  }

  public List<Result> all() {
    return results;
  }

  public int size() {
    return results.size();
  }

  public boolean hasKeys() {
    return hasKeys;
  }

  public boolean hasValues() {
    return hasValues;
  }

  public boolean hasAttributes() {
    return hasAttributes;
  }

  public boolean hasAggregators() {
    return hasAggregators;
  }

  public synchronized void discard() {
    Runnable r = onDiscard;
    onDiscard = null;
    if (r != null) {
      r.run();
    }
  }

  @Override
  public String toString() {
    return "Results(size=" + size() + ", hasKeys=" + hasKeys + ", hasValues=" + hasValues + ", hasAttributes="
           + hasAttributes + ", hasAggregators=" + hasAggregators + ")";
  }
}
