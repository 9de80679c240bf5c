/*
 * Clustered store that adds search on top of ClusteredStore: an AttributeExtractorManager supplies
 * attributes to the backend for indexing and answers which attributes exist, and store queries are
 * translated into toolkit queries. The constructor registers the store as a dynamic search
 * listener so a new dynamic extractor set in the cache configuration reaches the manager. Static
 * extractor setup and its handoff to the backend run under a store lock from the toolkit factory.
 */
package org.quarorio.modules.ehcache.store;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.config.DynamicSearchListener;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.search.impl.AggregateOnlyResult;
import net.sf.ehcache.search.impl.BaseResult;
import net.sf.ehcache.search.impl.ResultsImpl;
import net.sf.ehcache.store.StoreQuery;

import org.quarorio.modules.ehcache.ToolkitInstanceFactory;
import org.quarorio.modules.ehcache.search.ClusteredResultsList;
import org.quarorio.modules.ehcache.search.QueryInterpreter;
import org.quarorio.toolkit.ToolkitFeatureType;
import org.quarorio.toolkit.feature.SearchFeature;
import org.quarorio.toolkit.search.SearchQueryResultSet;

public class EnterpriseClusteredStore extends ClusteredStore implements DynamicSearchListener {

  private final AttributeExtractorManager xtorBridge;
  /**
   * Lock obtained from the factory for this cache; held only while extractors are set up and
   * handed to the backend.
   */
  private final Lock                      lock;

  public EnterpriseClusteredStore(ToolkitInstanceFactory toolkitInstanceFactory, Ehcache cache, CacheCluster topology) {
    super(toolkitInstanceFactory, cache, topology);
    lock = toolkitInstanceFactory.getOrCreateStoreLock(cache);
    cache.getCacheConfiguration().addDynamicSearchListener(this);
    // Uses the inherited valueModeHandler so the manager can rebuild Elements from stored keys and
    // ElementData.
    xtorBridge = new AttributeExtractorManager(cache, toolkitInstanceFactory, valueModeHandler);
  }

  @Override
  public Set<Attribute> getSearchAttributes() {
    return xtorBridge.getSearchAttributes();
  }

  @Override
  public <T> Attribute<T> getSearchAttribute(String attributeName) {
    // The new Attribute is returned only if an equal one is among the current static or dynamic
    // attributes; otherwise null.
    Attribute<T> attr = new Attribute<T>(attributeName);
    return getSearchAttributes().contains(attr) ? attr : null;
  }

  @Override
  public Results executeQuery(StoreQuery query) {
    // The interpreter translates the store query into the backend's query builder and runs it
    // there.
    QueryInterpreter interpreter = new QueryInterpreter(backend.createQueryBuilder());
    interpreter.process(query);
    final SearchQueryResultSet queryResults = interpreter.executeQuery();

    List<Object> aggregatorResults = queryResults.getAggregatorResults();
    List<? extends Result> res;

    // return aggregators only query for 0 matches
    if (queryResults.anyCriteriaMatched() && queryResults.getResults().isEmpty() && !aggregatorResults.isEmpty()) {
      res = Collections.singletonList(new AggregateOnlyResult(query));
      ((BaseResult) res.get(0)).setAggregateResults(aggregatorResults);
    } else {
      res = new ClusteredResultsList(queryResults.getResults(), query, valueModeHandler);
    }

    // The aggregator flag needs both a criteria match and requested aggregators; the callback
    // closes the toolkit result set when the Results is done with.
    return new ResultsImpl(res, query.requestsKeys(), query.requestsValues(), !query.requestedAttributes().isEmpty(),
                           queryResults.anyCriteriaMatched() && !query.getAggregatorInstances().isEmpty(),
                           new Runnable() {
                             @Override
                             public void run() {
                               queryResults.close();
                             }
                           });
  }

  @Override
  public boolean isSearchable() {
    // A dynamic extractor makes the store searchable even before any dynamic attribute has been
    // recorded.
    return !xtorBridge.getSearchAttributes().isEmpty() || (xtorBridge.getDynamicAttrExtractor() != null);
  }

  @Override
  public void setAttributeExtractors(Map<String, AttributeExtractor> requestedExtractors) {
    // The search feature is checked only for a non-empty map; an empty map skips the check yet
    // still goes through setupExtractors.
    if (!requestedExtractors.isEmpty()) {
      SearchFeature searchFeature = toolkitInstanceFactory.getToolkit().getFeature(ToolkitFeatureType.SEARCH);
      if (null == searchFeature || !searchFeature.isEnabled()) { throw new UnsupportedOperationException(
                                                                                                        "Search capability is not enabled. Please verify you have correct license"); }
    }
    // If setupExtractors throws, the lock is still released and the backend is not given the
    // manager.
    lock.lock();
    try {
      xtorBridge.setupExtractors(requestedExtractors);
      backend.setAttributeExtractor(xtorBridge);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void extractorChanged(DynamicAttributesExtractor oldValue, DynamicAttributesExtractor newValue) {
    // Throws IllegalStateException if the cache configuration does not allow dynamic indexing.
    xtorBridge.setDynamicAttrExtractor(newValue);
  }

}
