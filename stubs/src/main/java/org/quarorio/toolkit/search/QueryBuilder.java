/* Stand-in for the cluster toolkit's QueryBuilder: collects one query over a clustered cache. */
package org.quarorio.toolkit.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.quarorio.toolkit.internal.search.IndexedEntry;
import org.quarorio.toolkit.search.expression.Clause;

/**
 * Collects what a query asks for; build gives the executor. Several clauses must all match; none
 * matches every indexed entry. A negative max results means no limit.
 */
public class QueryBuilder {

  final Supplier<Collection<IndexedEntry>> source;
  final long                               timeoutMillis;
  final List<Clause>                       clauses       = new ArrayList<Clause>();
  final Set<String>                        attributes    = new LinkedHashSet<String>();
  final Map<String, SortDirection>         orderBy       = new LinkedHashMap<String, SortDirection>();
  final Set<String>                        groupBy       = new LinkedHashSet<String>();
  final List<AggregateFunction>            aggregators   = new ArrayList<AggregateFunction>();
  boolean                                  includeKeys;
  boolean                                  includeValues;
  int                                      maxResults    = -1;

  /**
   * @param source the indexed entries, read when the query runs
   * @param timeoutMillis the time the query may take, 0 for no limit
   */
  public QueryBuilder(Supplier<Collection<IndexedEntry>> source, long timeoutMillis) {
    this.source = source;
    this.timeoutMillis = timeoutMillis;
  }

  public QueryBuilder addClause(Clause clause) {
    clauses.add(clause);
    return this;
  }

  public QueryBuilder includeKeys(boolean include) {
    includeKeys = include;
    return this;
  }

  public QueryBuilder includeValues(boolean include) {
    includeValues = include;
    return this;
  }

  public QueryBuilder includeAttribute(Attribute<?> attribute) {
    attributes.add(attribute.getName());
    return this;
  }

  public QueryBuilder includeAggregator(AggregateFunction aggregator) {
    aggregators.add(aggregator);
    return this;
  }

  /**
   * Calls in order give the sort priority.
   */
  public QueryBuilder addOrderBy(Attribute<?> attribute, SortDirection direction) {
    orderBy.put(attribute.getName(), direction);
    return this;
  }

  public QueryBuilder addGroupBy(Attribute<?> attribute) {
    groupBy.add(attribute.getName());
    return this;
  }

  public QueryBuilder maxResults(int max) {
    maxResults = max;
    return this;
  }

  /**
   * How many rows a client fetches from the server at a time. Here the rows are already in this
   * process, so it changes nothing.
   */
  public QueryBuilder resultPageSize(int pageSize) {
    return this;
  }

  public SearchExecutor build() {
    return new SearchExecutor(this);
  }
}
