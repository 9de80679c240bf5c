/* Stand-in for the cluster toolkit's ToolkitCache: a clustered map whose entries are indexed for search. */
package org.quarorio.toolkit.cache;

import org.quarorio.toolkit.collections.ToolkitMap;
import org.quarorio.toolkit.search.QueryBuilder;
import org.quarorio.toolkit.search.attribute.ToolkitAttributeExtractor;

/**
 * A clustered map with search. Once this client has an attribute extractor, each put through it
 * stores the attributes the extractor gives for the entry; queries run over the stored attributes
 * of all entries, whichever client put them.
 */
public interface ToolkitCache<K, V> extends ToolkitMap<K, V> {

  /**
   * Sets the extractor for this client's puts. With a ToolkitAttributeExtractorInternal its
   * initial type schema, and each attribute name seen later, are recorded in its attribute map.
   */
  void setAttributeExtractor(ToolkitAttributeExtractor<K, V> extractor);

  /**
   * A builder for one query over this cache, with the search timeout registered for it.
   */
  QueryBuilder createQueryBuilder();
}
