/* Stand-in for the cluster toolkit's ToolkitAttributeExtractorInternal: an extractor that also holds the attribute type schema. */
package org.quarorio.toolkit.internal.search;

import java.util.Map;

import org.quarorio.toolkit.collections.ToolkitMap;
import org.quarorio.toolkit.search.attribute.ToolkitAttributeExtractor;

/**
 * An extractor with a declared type per attribute and a clustered map where the cache records the
 * type name of every attribute it has indexed.
 */
public interface ToolkitAttributeExtractorInternal<K, V> extends ToolkitAttributeExtractor<K, V> {

  Map<String, Class<?>> getInitialTypeSchema();

  /**
   * The clustered map of attribute name to type name.
   */
  ToolkitMap<String, String> createAttributeMap();
}
