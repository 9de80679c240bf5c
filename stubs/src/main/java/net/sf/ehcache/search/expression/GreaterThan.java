/* Stand-in for the cache core's GreaterThan criteria: an attribute greater than a value. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose attribute is greater than the given value.
 */
public class GreaterThan extends ComparableValue {

  public GreaterThan(String attributeName, Object value) {
    super(attributeName, value);
  }
}
