/* Stand-in for the cache core's DynamicAttributesExtractor: search attributes chosen per element. */
package net.sf.ehcache.search.attribute;

import java.util.Map;

import net.sf.ehcache.Element;

/**
 * Gives, for each element, a map of attribute names to values that are indexed besides the
 * configured search attributes.
 */
public interface DynamicAttributesExtractor {

  Map<String, ? extends Object> attributesFor(Element element);
}
