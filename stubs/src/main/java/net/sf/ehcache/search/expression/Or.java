/* Stand-in for the cache core's Or criteria: matches when at least one of its criteria match. */
package net.sf.ehcache.search.expression;

import java.util.Arrays;

/**
 * Matches an element when at least one of its criteria match.
 */
public class Or implements Criteria {

  private final Criteria[] criterion;

  public Or(Criteria... criterion) {
    for (Criteria c : criterion) {
      if (c == null) {
        throw new NullPointerException("null criteria");
      }
    }
    this.criterion = criterion.clone();
  }

  /**
   * @return a copy of the combined criteria, in the order given
   */
  public Criteria[] getCriterion() {
    return criterion.clone();
  }

  @Override
  public String toString() {
    return "Or" + Arrays.toString(criterion);
  }
}
