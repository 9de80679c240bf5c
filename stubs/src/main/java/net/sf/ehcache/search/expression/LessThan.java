/* Stand-in for the cache core's LessThan criteria: an attribute less than a value. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose attribute is less than the given value.
 */
public class LessThan extends ComparableValue {

  public LessThan(String attributeName, Object value) {
    super(attributeName, value);
  }
}
