/* Stand-in for the cluster toolkit's Range clause: an attribute between two bounds. */
package org.quarorio.toolkit.search.expression;

import java.util.Map;

/**
 * Matches an attribute between min and max, each bound taken in or left out as asked.
 */
public class Range implements Clause {

  private final String  name;
  private final Object  min;
  private final Object  max;
  private final boolean minInclusive;
  private final boolean maxInclusive;

  public Range(String name, Object min, Object max, boolean minInclusive, boolean maxInclusive) {
    this.name = name;
    this.min = min;
    this.max = max;
    this.minInclusive = minInclusive;
    this.maxInclusive = maxInclusive;
  }

  @Override
  public boolean matches(Map<String, Object> attributes) {
    Object v = attributes.get(name);
    if (v == null) { return false; }
    int low = Clause.compare(v, min);
    int high = Clause.compare(v, max);
    return (minInclusive ? low >= 0 : low > 0) && (maxInclusive ? high <= 0 : high < 0);
  }
}
