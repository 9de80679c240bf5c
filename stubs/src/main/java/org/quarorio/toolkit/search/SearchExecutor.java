/* Stand-in for the cluster toolkit's search executor: runs a built query over the indexed entries. */
package org.quarorio.toolkit.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quarorio.toolkit.internal.search.IndexedEntry;
import org.quarorio.toolkit.search.expression.Clause;

/**
 * Runs one query: matches the clauses against each indexed entry's attributes, aggregates, groups,
 * orders and cuts to max results.
 */
public class SearchExecutor {

  private final QueryBuilder query;

  SearchExecutor(QueryBuilder query) {
    this.query = query;
  }

  public SearchQueryResultSet execute() throws SearchException {
    long start = System.nanoTime();
    try {
      List<IndexedEntry> matched = new ArrayList<IndexedEntry>();
      for (IndexedEntry entry : query.source.get()) {
        if (matches(entry.getAttributes())) {
          matched.add(entry);
        }
      }
      List<Object> aggregates = aggregate(matched);
      List<SearchResult> results = new ArrayList<SearchResult>();
      if (!query.groupBy.isEmpty()) {
        Map<List<Object>, List<IndexedEntry>> groups = new LinkedHashMap<List<Object>, List<IndexedEntry>>();
        for (IndexedEntry entry : matched) {
          List<Object> groupKey = new ArrayList<Object>();
          for (String name : query.groupBy) {
            groupKey.add(entry.getAttributes().get(name));
          }
          groups.computeIfAbsent(groupKey, k -> new ArrayList<IndexedEntry>()).add(entry);
        }
        List<IndexedEntry> firsts = new ArrayList<IndexedEntry>();
        for (List<IndexedEntry> group : groups.values()) {
          firsts.add(group.get(0));
        }
        sort(firsts);
        for (IndexedEntry first : limit(firsts)) {
          Map<String, Object> groupByValues = new LinkedHashMap<String, Object>();
          List<Object> groupKey = new ArrayList<Object>();
          for (String name : query.groupBy) {
            groupByValues.put(name, first.getAttributes().get(name));
            groupKey.add(first.getAttributes().get(name));
          }
          results.add(new SearchResult(null, null, requested(first), groupByValues, aggregate(groups.get(groupKey))));
        }
      } else if (query.includeKeys || query.includeValues || !query.attributes.isEmpty()) {
        sort(matched);
        for (IndexedEntry entry : limit(matched)) {
          results.add(new SearchResult(query.includeKeys ? entry.getKey() : null,
                                       query.includeValues ? entry.getValue() : null, requested(entry),
                                       Collections.<String, Object> emptyMap(), aggregates));
        }
      }
      long tookMillis = (System.nanoTime() - start) / 1000000;
      if (query.timeoutMillis > 0 && tookMillis > query.timeoutMillis) { throw new SearchException(
                                                                                         "Search timed out after "
                                                                                             + tookMillis + " ms (limit "
                                                                                             + query.timeoutMillis
                                                                                             + " ms)"); }
      return new SearchQueryResultSet(results, aggregates, !matched.isEmpty());
    } catch (ClassCastException e) {
      throw new SearchException("Attribute values can't be compared: " + e.getMessage(), e);
    }
  }

  private boolean matches(Map<String, Object> attributes) {
    for (Clause clause : query.clauses) {
      if (!clause.matches(attributes)) { return false; }
    }
    return true;
  }

  private List<Object> aggregate(List<IndexedEntry> entries) throws SearchException {
    List<Map<String, Object>> attrs = new ArrayList<Map<String, Object>>();
    for (IndexedEntry entry : entries) {
      attrs.add(entry.getAttributes());
    }
    List<Object> results = new ArrayList<Object>();
    for (AggregateFunction aggregator : query.aggregators) {
      results.add(aggregator.aggregate(attrs));
    }
    return results;
  }

  private Map<String, Object> requested(IndexedEntry entry) {
    Map<String, Object> attrs = new LinkedHashMap<String, Object>();
    for (String name : query.attributes) {
      if (entry.getAttributes().containsKey(name)) {
        attrs.put(name, entry.getAttributes().get(name));
      }
    }
    return attrs;
  }

  private void sort(List<IndexedEntry> entries) {
    if (query.orderBy.isEmpty()) { return; }
    entries.sort(new Comparator<IndexedEntry>() {
      @Override
      public int compare(IndexedEntry a, IndexedEntry b) {
        for (Map.Entry<String, SortDirection> order : query.orderBy.entrySet()) {
          int c = Clause.compare(a.getAttributes().get(order.getKey()), b.getAttributes().get(order.getKey()));
          if (c != 0) { return order.getValue() == SortDirection.ASCENDING ? c : -c; }
        }
        return 0;
      }
    });
  }

  private List<IndexedEntry> limit(List<IndexedEntry> entries) {
    return query.maxResults < 0 || entries.size() <= query.maxResults ? entries : entries.subList(0, query.maxResults);
  }
}
