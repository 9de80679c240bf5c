/* Stand-in for the cache core's GreaterThanOrEqual criteria: an attribute greater than or equal to a value. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose attribute is greater than or equal to the given value.
 */
public class GreaterThanOrEqual extends ComparableValue {

  public GreaterThanOrEqual(String attributeName, Object value) {
    super(attributeName, value);
  }
}
