/* Helper for the criteria stand-ins And and Or: a list of criteria. */
package net.sf.ehcache.search.expression;

import java.util.Arrays;

/**
 * Base of the criteria that combine other criteria, none null.
 */
abstract class CriteriaGroup implements Criteria {

  private final Criteria[] criterion;

  CriteriaGroup(Criteria... criterion) {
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
    return getClass().getSimpleName() + Arrays.toString(criterion);
  }
}
