/* Stand-in for the cluster toolkit's index record: an entry with the attributes stored for it. */
package org.quarorio.toolkit.internal.search;

import java.util.Map;

/**
 * A cache entry as the search sees it.
 */
public class IndexedEntry {

  private final Object              key;
  private final Object              value;
  private final Map<String, Object> attributes;

  public IndexedEntry(Object key, Object value, Map<String, Object> attributes) {
    this.key = key;
    this.value = value;
    this.attributes = attributes;
  }

  public Object getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
