/* Stand-in for the cache core's ElementValueComparator: decides whether two elements hold equal values. */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * Compares the values of two elements.
 */
public interface ElementValueComparator {

  boolean equals(Element e1, Element e2);
}
