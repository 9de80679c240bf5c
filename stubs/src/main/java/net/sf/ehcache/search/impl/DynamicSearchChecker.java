/* Stand-in for the cache core's DynamicSearchChecker: checks the attributes a dynamic extractor gives. */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Element;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;

/**
 * Runs a dynamic attributes extractor on an element and checks what it gives: a dynamic attribute
 * may not reuse the name of a configured one, and each value must be of a type that can be searched
 * (a primitive wrapper, String, Date or enum). Null values pass; callers leave them out of the index.
 */
public final class DynamicSearchChecker {

  private DynamicSearchChecker() {
  }

  /**
   * @param configuredAttrs the names of the configured search attributes
   * @param extractor the dynamic extractor, or null if none is set
   * @return the element's dynamic attributes, empty when there is no extractor or it gives none
   * @throws SearchException if a name is a configured one or a value's type can't be searched
   */
  public static Map<String, ? extends Object> getSearchAttributes(Element e, Set<String> configuredAttrs,
                                                                  DynamicAttributesExtractor extractor) {
    if (extractor == null) {
      return Collections.emptyMap();
    }
    Map<String, ? extends Object> attributes = extractor.attributesFor(e);
    if (attributes == null) {
      return Collections.emptyMap();
    }
    for (Map.Entry<String, ? extends Object> attr : attributes.entrySet()) {
      String name = attr.getKey();
      if (configuredAttrs.contains(name)) {
        throw new SearchException("Dynamic attribute [" + name + "] is already defined in the search configuration");
      }
      Object value = attr.getValue();
      if (value != null && !isSearchableType(value)) {
        throw new SearchException("Dynamic attribute [" + name + "] has a type that can't be searched: "
                                  + value.getClass().getName());
      }
    }
    return attributes;
  }

  private static boolean isSearchableType(Object value) {
    return value instanceof Boolean || value instanceof Byte || value instanceof Character || value instanceof Short
           || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double
           || value instanceof String || value instanceof Date || value instanceof Enum;
  }
}
