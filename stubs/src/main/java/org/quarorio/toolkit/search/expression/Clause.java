/* Stand-in for the cluster toolkit's search Clause: a condition on an entry's attributes. */
package org.quarorio.toolkit.search.expression;

import java.util.Map;

/**
 * A condition on the attributes stored for an entry.
 */
public interface Clause {

  boolean matches(Map<String, Object> attributes);

  /**
   * Orders two attribute values by their natural order, null first. Values of kinds that can't be
   * compared throw ClassCastException, which the query reports.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  static int compare(Object a, Object b) {
    if (a == null || b == null) { return a == null ? (b == null ? 0 : -1) : 1; }
    return ((Comparable) a).compareTo(b);
  }
}
