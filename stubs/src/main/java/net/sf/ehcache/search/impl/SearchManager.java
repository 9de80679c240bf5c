/* Stand-in for the cache core's SearchManager: the index a store keeps its elements searchable in. */
package net.sf.ehcache.search.impl;

import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Element;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.store.StoreQuery;

/**
 * Keeps the search attributes of a store's elements indexed, per cache and per storage segment, and
 * answers queries from that index.
 */
public interface SearchManager {

  /**
   * Runs a query over the elements indexed for the query's cache.
   */
  Results executeQuery(StoreQuery query, Map<String, AttributeExtractor> attributeExtractors,
                       DynamicAttributesExtractor dynamicIndexer);

  /**
   * Indexes (or re-indexes) an element under its serialized key, with the configured attributes and
   * the dynamic ones.
   */
  void put(String cacheName, int segmentId, Element element, byte[] serializedKey,
           Map<String, AttributeExtractor> extractors, DynamicAttributesExtractor dynamicIndexer);

  /**
   * Drops a key from the index.
   *
   * @param isRemoval false when the entry only moved out of the segment and is still in the cache
   */
  void remove(String cacheName, Object uniqueKey, int segmentId, boolean isRemoval);

  /**
   * Drops every key of one segment of a cache from the index.
   */
  void clear(String cacheName, int segmentId);

  /**
   * @return the attributes a cache can be searched by: the configured ones and the dynamic ones seen
   */
  @SuppressWarnings("rawtypes")
  Set<Attribute> getSearchAttributes(String cacheName);
}
