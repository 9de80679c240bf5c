/* Stand-in for the cache core's NotEqualTo criteria: an attribute not equal to a value. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose attribute is not equal to the given value.
 */
public class NotEqualTo extends AttributeValueCriteria {

  public NotEqualTo(String attributeName, Object value) {
    super(attributeName, value, "value");
  }

  public Object getValue() {
    return value();
  }
}
