/* Stand-in for the cache core's EqualTo criteria: an attribute equal to a value. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose attribute is equal to the given value.
 */
public class EqualTo extends AttributeValueCriteria {

  public EqualTo(String attributeName, Object value) {
    super(attributeName, value, "value");
  }

  public Object getValue() {
    return value();
  }
}
