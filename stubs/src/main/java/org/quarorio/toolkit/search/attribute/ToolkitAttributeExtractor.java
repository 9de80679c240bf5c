/* Stand-in for the cluster toolkit's ToolkitAttributeExtractor: turns a cache entry into its search attributes. */
package org.quarorio.toolkit.search.attribute;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the search attributes of an entry as it is put.
 */
public interface ToolkitAttributeExtractor<K, V> {

  /**
   * Returned (this very instance) to leave an entry out of the index.
   */
  Map<String, Object> DO_NOT_INDEX = Collections.unmodifiableMap(new HashMap<String, Object>());

  /**
   * The attributes to index for the entry, by name; throwing fails the put.
   */
  Map<String, Object> attributesFor(K key, V value) throws ToolkitAttributeExtractorException;
}
