/* Stand-in for the cache core's Or criteria: matches when at least one of its criteria match. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element when at least one of its criteria match.
 */
public class Or extends CriteriaGroup {

  public Or(Criteria... criterion) {
    super(criterion);
  }
}
