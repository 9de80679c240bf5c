/* Helper for the criteria stand-ins EqualTo, NotEqualTo, ILike and NotILike: an attribute and one value. */
package net.sf.ehcache.search.expression;

/**
 * Base of the criteria that hold an attribute name and one value, neither null.
 */
abstract class AttributeValueCriteria implements Criteria {

  private final String attributeName;
  private final Object value;

  AttributeValueCriteria(String attributeName, Object value, String valueName) {
    if (attributeName == null || value == null) {
      throw new NullPointerException("attribute name and " + valueName + " must not be null");
    }
    this.attributeName = attributeName;
    this.value = value;
  }

  public String getAttributeName() {
    return attributeName;
  }

  Object value() {
    return value;
  }

  @Override
  public String toString() {
    return attributeName + " " + getClass().getSimpleName() + " " + value;
  }
}
