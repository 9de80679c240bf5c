/* Stand-in for the cache core's AlwaysMatch criteria: matches every element. */
package net.sf.ehcache.search.expression;

/**
 * Matches every element.
 */
public class AlwaysMatch implements Criteria {

  @Override
  public String toString() {
    return "AlwaysMatch";
  }
}
