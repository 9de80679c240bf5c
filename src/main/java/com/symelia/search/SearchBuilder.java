package com.symelia.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

import com.symelia.search.aggregator.Aggregator;
import com.symelia.search.aggregator.Average;
import com.symelia.search.aggregator.Count;
import com.symelia.search.aggregator.Max;
import com.symelia.search.aggregator.Min;
import com.symelia.search.aggregator.Sum;

/**
 * Collects a search: its criteria, the attributes, keys and values to return, aggregators, group-by
 * and sort attributes, and a result limit.
 * <p>
 * Criteria go on a query stack in the order given. {@link #beginGroup} opens a group, {@link #and}
 * or {@link #or} after it sets how the group joins the criteria added until {@link #endGroup};
 * criteria outside any group must all match.
 */
public class SearchBuilder {

  /** The structure marks of a query stack; its other entries are criteria. */
  enum StackOperation { BEGIN_GROUP, AND, OR, END_GROUP }

  /**
   * Criteria and StackOperation marks in call order; the reader of the stack relies on that order.
   */
  private final List<Object> queryStack = new ArrayList<Object>();
  /**
   * A set: asking for the same attribute twice returns it once, in first-asked position.
   */
  private final Set<String> attributes = new LinkedHashSet<String>();
  private final Set<String> groupByAttrs = new LinkedHashSet<String>();
  /**
   * Giving a name again changes its direction but keeps its first position, since re-putting a key
   * does not move it in a LinkedHashMap.
   */
  private final Map<String, Boolean> sortAttributes = new LinkedHashMap<String, Boolean>();
  private final List<Aggregator> aggregators = new ArrayList<Aggregator>();
  private boolean includeValues;
  /**
   * -1 means no limit.
   */
  private int maxResults = -1;

  /** Returns the attribute's value with each result. */
  public SearchBuilder attribute(String name) {
    attributes.add(name);
    return this;
  }

  /**
   * Returns each result's key, as the attribute {@code __TC_KEY_FIELD}. False leaves the key field in
   * place if it was asked for as an attribute (callers that resolve values need it).
   */
  public SearchBuilder includeKeys(boolean include) {
    // False adds and removes nothing, so a key asked for earlier through attribute() stays.
    if (include) {
      attributes.add(Fields.KEY);
    }
    return this;
  }

  /** Returns with each result the id of the value indexed with it. */
  public SearchBuilder includeValues(boolean include) {
    includeValues = include;
    return this;
  }

  /** At most this many entry results; a negative number means no limit. */
  public SearchBuilder maxResults(int max) {
    maxResults = max;
    return this;
  }

  public SearchBuilder count() {
    return aggregate(new Count());
  }

  public SearchBuilder sum(String name) {
    return aggregate(new Sum(name));
  }

  public SearchBuilder average(String name) {
    return aggregate(new Average(name));
  }

  public SearchBuilder min(String name) {
    return aggregate(new Min(name));
  }

  public SearchBuilder max(String name) {
    return aggregate(new Max(name));
  }

  /** Sorts results by the attribute, after any sort attribute given before. */
  public SearchBuilder attributeAscending(String name) {
    sortAttributes.put(name, Boolean.TRUE);
    return this;
  }

  public SearchBuilder attributeDescending(String name) {
    sortAttributes.put(name, Boolean.FALSE);
    return this;
  }

  /** Gives one result per distinct combination of the group-by attributes' values. */
  public SearchBuilder groupBy(String name) {
    // Order is kept and a repeated name is ignored.
    groupByAttrs.add(name);
    return this;
  }

  /**
   * Matches every entry.
   */
  public SearchBuilder all() {
    return push(new MatchAllDocsQuery());
  }

  public SearchBuilder beginGroup() {
    return push(StackOperation.BEGIN_GROUP);
  }

  public SearchBuilder and() {
    return push(StackOperation.AND);
  }

  public SearchBuilder or() {
    return push(StackOperation.OR);
  }

  public SearchBuilder endGroup() {
    return push(StackOperation.END_GROUP);
  }

  /** The attribute equals the value. */
  public SearchBuilder term(String name, Object value) {
    return push(Fields.exact(name, value));
  }

  /** The entry has the attribute and it differs from the value. */
  public SearchBuilder notEqualTerm(String name, Object value) {
    return push(hasAndNot(name, Fields.exact(name, value)));
  }

  public SearchBuilder greaterThan(String name, Object value) {
    return push(Fields.range(name, value, false, null, false));
  }

  public SearchBuilder greaterThanEqual(String name, Object value) {
    return push(Fields.range(name, value, true, null, false));
  }

  public SearchBuilder lessThan(String name, Object value) {
    return push(Fields.range(name, null, false, value, false));
  }

  public SearchBuilder lessThanEqual(String name, Object value) {
    return push(Fields.range(name, null, false, value, true));
  }

  /** The first attribute is above min and the second below max, each bound inclusive or not. */
  public SearchBuilder between(String minName, Object min, String maxName, Object max, boolean minInclusive, boolean maxInclusive) {
    // One attribute gives a single range with both bounds; minName must not be null.
    if (minName.equals(maxName)) {
      queryStack.add(Fields.range(minName, min, minInclusive, max, maxInclusive));
    } else {
      // Both ranges are FILTER clauses: both must hold, and neither adds to the score.
      queryStack.add(new BooleanQuery.Builder()
          .add(Fields.range(minName, min, minInclusive, null, false), Occur.FILTER)
          .add(Fields.range(maxName, null, false, max, maxInclusive), Occur.FILTER).build());
    }
    return this;
  }

  /** The string attribute matches the pattern (* any run, ? any one char), ignoring case. */
  public SearchBuilder ilike(String name, String pattern) {
    return push(Fields.ilike(name, pattern));
  }

  /** The entry has the string attribute and it does not match the pattern, ignoring case. */
  public SearchBuilder notIlike(String name, String pattern) {
    return push(hasAndNot(name, Fields.ilike(name, pattern)));
  }

  private SearchBuilder push(Object criterionOrMark) {
    queryStack.add(criterionOrMark);
    return this;
  }

  private SearchBuilder aggregate(Aggregator aggregator) {
    aggregators.add(aggregator);
    return this;
  }

  /**
   * A Lucene BooleanQuery with only a MUST_NOT clause matches nothing, so the FILTER on the
   * attribute supplies the entries the exclusion is taken from; entries lacking the attribute
   * never match.
   */
  private static Query hasAndNot(String name, Query not) {
    return new BooleanQuery.Builder().add(Fields.has(name), Occur.FILTER).add(not, Occur.MUST_NOT).build();
  }

  /**
   * Later calls on this builder do not change the returned Search.
   */
  public Search build() {
    return new Search(this);
  }

  /**
   * A finished search, as {@link LuceneIndexManager#searchIndex} takes it.
   */
  public static final class Search {
    private final List<Object> queryStack;
    private final Set<String> attributes;
    private final Set<String> groupByAttrs;
    private final Map<String, Boolean> sortAttributes;
    private final List<Aggregator> aggregators;
    private final boolean includeValues;
    private final int maxResults;

    /**
     * Snapshots the builder into unmodifiable copies. Only the aggregator list is copied; the
     * aggregators in it are the builder's own, so a search must work on newInstance copies.
     */
    private Search(SearchBuilder b) {
      queryStack = Collections.unmodifiableList(new ArrayList<Object>(b.queryStack));
      attributes = Collections.unmodifiableSet(new LinkedHashSet<String>(b.attributes));
      groupByAttrs = Collections.unmodifiableSet(new LinkedHashSet<String>(b.groupByAttrs));
      sortAttributes = Collections.unmodifiableMap(new LinkedHashMap<String, Boolean>(b.sortAttributes));
      aggregators = Collections.unmodifiableList(new ArrayList<Aggregator>(b.aggregators));
      includeValues = b.includeValues;
      maxResults = b.maxResults;
    }

    public List<Object> getQueryStack() {
      return queryStack;
    }

    public Set<String> getAttributes() {
      return attributes;
    }

    public Set<String> getGroupByAttrs() {
      return groupByAttrs;
    }

    /** Sort attributes in order, each mapped to true for ascending. */
    public Map<String, Boolean> getSortAttributes() {
      return sortAttributes;
    }

    /** Aggregators that have seen nothing; a search runs copies of them. */
    public List<Aggregator> getAggregatorList() {
      return aggregators;
    }

    public boolean isIncludeValues() {
      return includeValues;
    }

    public int getMaxResults() {
      return maxResults;
    }
  }
}
