/* Stand-in for the cache core's EqualTo criteria: an attribute equal to a value. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose attribute is equal to the given value.
 */
public class EqualTo implements Criteria {

  private final String attributeName;
  private final Object value;

  public EqualTo(String attributeName, Object value) {
    if (attributeName == null || value == null) {
      throw new NullPointerException("attribute name and value must not be null");
    }
    this.attributeName = attributeName;
    this.value = value;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return attributeName + " EqualTo " + value;
  }
}
