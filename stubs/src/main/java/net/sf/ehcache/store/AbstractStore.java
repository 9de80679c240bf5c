/* Stand-in for the cache core's AbstractStore: search plumbing shared by stores (extractors, queries through the search manager). */
package net.sf.ehcache.store;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.impl.SearchManager;

/**
 * Base store: keeps the attribute extractors and answers queries through its search manager.
 */
public abstract class AbstractStore implements Store {

  /**
   * The configured attribute extractors by name.
   */
  protected final Map<String, AttributeExtractor> attributeExtractors = new ConcurrentHashMap<String, AttributeExtractor>();

  /**
   * Runs this store's queries; null for a store without search.
   */
  protected final SearchManager searchManager;

  private final String cacheName;

  protected AbstractStore(SearchManager searchManager, String cacheName) {
    this.searchManager = searchManager;
    this.cacheName = cacheName;
  }

  @Override
  public void setAttributeExtractors(Map<String, AttributeExtractor> extractors) {
    attributeExtractors.putAll(extractors);
  }

  /**
   * Hands the query, this store's extractors and the cache's dynamic extractor to the search
   * manager.
   */
  @Override
  public Results executeQuery(StoreQuery query) {
    if (searchManager == null) {
      throw new SearchException("This store is not searchable");
    }
    return searchManager.executeQuery(query, attributeExtractors,
        query.getCache().getCacheConfiguration().getDynamicExtractor());
  }

  /**
   * The named attribute when it is configured or known to the search manager, else null.
   */
  @Override
  public <T> Attribute<T> getSearchAttribute(String attributeName) {
    Attribute<T> attribute = new Attribute<T>(attributeName);
    return getSearchAttributes().contains(attribute) ? attribute : null;
  }

  @Override
  public Set<Attribute> getSearchAttributes() {
    Set<Attribute> attributes = new HashSet<Attribute>();
    for (String name : attributeExtractors.keySet()) {
      attributes.add(new Attribute(name));
    }
    if (searchManager != null && cacheName != null) {
      attributes.addAll(searchManager.getSearchAttributes(cacheName));
    }
    return attributes;
  }

  @Override
  public boolean isSearchable() {
    return searchManager != null;
  }
}
