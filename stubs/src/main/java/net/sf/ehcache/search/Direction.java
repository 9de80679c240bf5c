/* Stand-in for the cache core's search Direction: the sort direction of an ordering. */
package net.sf.ehcache.search;

/**
 * Sort direction of one ordering of a query.
 */
public enum Direction {
  ASCENDING,
  DESCENDING
}
