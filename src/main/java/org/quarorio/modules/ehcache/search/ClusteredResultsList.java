package org.quarorio.modules.ehcache.search;

import java.util.AbstractList;
import java.util.List;

import net.sf.ehcache.ElementData;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.impl.GroupedResultImpl;
import net.sf.ehcache.search.impl.ResultImpl;
import net.sf.ehcache.store.StoreQuery;

import org.quarorio.modules.ehcache.store.ValueModeHandler;
import org.quarorio.toolkit.search.SearchResult;

/**
 * The rows of a clustered query as cache results, each made when it is read: a group's row gives
 * a grouped result, any other row a result with the real key and the element's value.
 */
public class ClusteredResultsList extends AbstractList<Result> {

  /**
   * Held as given, not copied. Each get builds a new Result, so repeated reads give distinct
   * objects.
   */
  private final List<SearchResult> results;
  private final StoreQuery         query;
  private final ValueModeHandler   valueModeHandler;

  public ClusteredResultsList(List<SearchResult> results, StoreQuery query, ValueModeHandler valueModeHandler) {
    this.results = results;
    this.query = query;
    this.valueModeHandler = valueModeHandler;
  }

  @Override
  public Result get(int index) {
    SearchResult row = results.get(index);
    // With any group-by, every row becomes a grouped result, and the row's key and value are not
    // used.
    if (!query.groupByAttributes().isEmpty()) {
      return new GroupedResultImpl(query, row.getAttributes(), null, row.getAggregatorResults(),
                                   row.getGroupByValues());
    }
    // Keys arrive as portable strings and are turned back into real keys. A row without a key
    // gives a null key.
    Object key = row.getKey() == null ? null : valueModeHandler.getRealKeyObject((String) row.getKey());
    // Rows carry ElementData, and results expose only the element's value. A missing value stays
    // null.
    Object value = row.getValue() == null ? null : ((ElementData) row.getValue()).getValue();
    ResultImpl result = new ResultImpl(key, value, query, row.getAttributes(), null);
    // Aggregates are set on ungrouped rows as well.
    result.setAggregateResults(row.getAggregatorResults());
    return result;
  }

  @Override
  public int size() {
    // Gives the count without building any results.
    return results.size();
  }
}
