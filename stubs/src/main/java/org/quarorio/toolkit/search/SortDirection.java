/* Stand-in for the cluster toolkit's SortDirection: the order of an order-by attribute. */
package org.quarorio.toolkit.search;

public enum SortDirection {
  ASCENDING, DESCENDING
}
