/*
 * Builds a store query by chained calls that change this object and return it, for tests to pass
 * straight to a store. Keys and values are off until asked for, and max results stays -1 until max
 * is called. The getters return the live lists in insertion order, so later builder calls still
 * show through them. No execution hints are given.
 */
package net.sf.ehcache.store;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Direction;
import net.sf.ehcache.search.ExecutionHints;
import net.sf.ehcache.search.aggregator.AggregatorInstance;
import net.sf.ehcache.search.expression.Criteria;

/** The query a search API would hand the store. */
public final class Query implements StoreQuery {
  private final Cache cache;
  private final Criteria criteria;
  private final List<Attribute<?>> attributes = new ArrayList<Attribute<?>>();
  private final List<Ordering> orderings = new ArrayList<Ordering>();
  private final List<Attribute<?>> groupBy = new ArrayList<Attribute<?>>();
  private final List<AggregatorInstance<?>> aggregators = new ArrayList<AggregatorInstance<?>>();
  private boolean keys;
  private boolean values;
  /**
   * -1 is kept until max is called; this class gives it no other meaning.
   */
  private int maxResults = -1;

  public Query(Cache cache, Criteria criteria) {
    this.cache = cache;
    this.criteria = criteria;
  }

  public Query keys() {
    keys = true;
    return this;
  }

  public Query values() {
    values = true;
    return this;
  }

  public Query attr(Attribute<?> a) {
    attributes.add(a);
    return this;
  }

  public Query order(final Attribute<?> a, final Direction d) {
    // Each ordering captures the attribute and direction given here; orderings keep the order of
    // the calls.
    orderings.add(new Ordering() {
      public Attribute<?> getAttribute() {
        return a;
      }

      public Direction getDirection() {
        return d;
      }
    });
    return this;
  }

  public Query groupBy(Attribute<?> a) {
    groupBy.add(a);
    return this;
  }

  public Query agg(AggregatorInstance<?> a) {
    aggregators.add(a);
    return this;
  }

  public Query max(int max) {
    maxResults = max;
    return this;
  }

  public Cache getCache() {
    return cache;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  public boolean requestsKeys() {
    return keys;
  }

  public boolean requestsValues() {
    return values;
  }

  public List<Attribute<?>> requestedAttributes() {
    return attributes;
  }

  public List<Ordering> getOrdering() {
    return orderings;
  }

  public List<Attribute<?>> groupByAttributes() {
    return groupBy;
  }

  public List<AggregatorInstance<?>> getAggregatorInstances() {
    return aggregators;
  }

  public int maxResults() {
    return maxResults;
  }

  public ExecutionHints getExecutionHints() {
    // Always null: this query carries no hints.
    return null;
  }
}
