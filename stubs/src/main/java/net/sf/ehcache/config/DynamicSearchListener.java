/* Stand-in for the cache core's DynamicSearchListener: told when a cache's dynamic attributes extractor changes. */
package net.sf.ehcache.config;

import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;

/**
 * Listener for changes of the dynamic attributes extractor.
 */
public interface DynamicSearchListener {

  void extractorChanged(DynamicAttributesExtractor oldValue, DynamicAttributesExtractor newValue);
}
