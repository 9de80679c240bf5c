/* Stand-in for the cache core's Not criteria: matches when its criteria does not. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element when the wrapped criteria does not match it.
 */
public class Not implements Criteria {

  private final Criteria criteria;

  public Not(Criteria criteria) {
    if (criteria == null) {
      throw new NullPointerException("criteria");
    }
    this.criteria = criteria;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  @Override
  public String toString() {
    return "Not(" + criteria + ")";
  }
}
