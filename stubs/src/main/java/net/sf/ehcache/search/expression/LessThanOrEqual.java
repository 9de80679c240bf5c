/* Stand-in for the cache core's LessThanOrEqual criteria: an attribute less than or equal to a value. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose attribute is less than or equal to the given value.
 */
public class LessThanOrEqual extends ComparableValue {

  public LessThanOrEqual(String attributeName, Object value) {
    super(attributeName, value);
  }
}
