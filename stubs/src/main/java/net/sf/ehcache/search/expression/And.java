/* Stand-in for the cache core's And criteria: matches when every one of its criteria match. */
package net.sf.ehcache.search.expression;

import java.util.Arrays;

/**
 * Matches an element when every one of its criteria match.
 */
public class And implements Criteria {

  private final Criteria[] criterion;

  public And(Criteria... criterion) {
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
    return "And" + Arrays.toString(criterion);
  }
}
