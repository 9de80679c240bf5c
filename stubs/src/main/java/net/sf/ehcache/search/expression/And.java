/* Stand-in for the cache core's And criteria: matches when every one of its criteria match. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element when every one of its criteria match.
 */
public class And extends CriteriaGroup {

  public And(Criteria... criterion) {
    super(criterion);
  }
}
