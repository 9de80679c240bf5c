/* Stand-in for the cache core's AttributeExtractor: reads one search attribute from an element. */
package net.sf.ehcache.search.attribute;

import java.io.Serializable;

import net.sf.ehcache.Element;

/**
 * Reads the value of a named search attribute from an element. Extractors are serializable so that
 * they can be shared between the nodes of a cluster.
 */
public interface AttributeExtractor extends Serializable {

  /**
   * @return the attribute's value for this element, or null if the element has none
   */
  Object attributeFor(Element element, String attributeName);
}
