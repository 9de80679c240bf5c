/* Stand-in for the cache core's Searchable: the search part of a cache configuration. */
package net.sf.ehcache.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The search attributes of a cache, and whether dynamic indexing is allowed.
 */
public class Searchable {

  private final Map<String, SearchAttribute> searchAttributes = new LinkedHashMap<String, SearchAttribute>();
  private boolean allowDynamicIndexing;

  public Searchable addSearchAttribute(SearchAttribute searchAttribute) {
    if (searchAttributes.containsKey(searchAttribute.getName())) {
      throw new InvalidConfigurationException("Repeated searchAttribute name: " + searchAttribute.getName());
    }
    searchAttributes.put(searchAttribute.getName(), searchAttribute);
    return this;
  }

  public Searchable allowDynamicIndexing(boolean allow) {
    this.allowDynamicIndexing = allow;
    return this;
  }

  public Map<String, SearchAttribute> getSearchAttributes() {
    return Collections.unmodifiableMap(searchAttributes);
  }

  public boolean isDynamicIndexingAllowed() {
    return allowDynamicIndexing;
  }
}
