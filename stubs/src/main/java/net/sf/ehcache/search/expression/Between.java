/* Stand-in for the cache core's Between criteria: an attribute within a range. */
package net.sf.ehcache.search.expression;

import net.sf.ehcache.search.SearchException;

/**
 * Matches an element whose attribute lies between min and max, each bound included or not.
 */
@SuppressWarnings("rawtypes")
public class Between implements Criteria {

  private final String attributeName;
  private final Comparable min;
  private final Comparable max;
  private final boolean minInclusive;
  private final boolean maxInclusive;

  public Between(String attributeName, Object min, Object max, boolean minInclusive, boolean maxInclusive) {
    if (attributeName == null || min == null || max == null) {
      throw new NullPointerException("attribute name and bounds must not be null");
    }
    if (!(min instanceof Comparable) || !(max instanceof Comparable)) {
      throw new SearchException("Bounds of " + attributeName + " must be Comparable");
    }
    this.attributeName = attributeName;
    this.min = (Comparable) min;
    this.max = (Comparable) max;
    this.minInclusive = minInclusive;
    this.maxInclusive = maxInclusive;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public Comparable getMin() {
    return min;
  }

  public Comparable getMax() {
    return max;
  }

  public boolean isMinInclusive() {
    return minInclusive;
  }

  public boolean isMaxInclusive() {
    return maxInclusive;
  }

  @Override
  public String toString() {
    return attributeName + " in " + (minInclusive ? "[" : "(") + min + ", " + max + (maxInclusive ? "]" : ")");
  }
}
