/* Stand-in for the cache core's ComparableValue: base of the criteria that compare an attribute. */
package net.sf.ehcache.search.expression;

import net.sf.ehcache.search.SearchException;

/**
 * Base of the criteria that compare an attribute with one value; the value must be Comparable.
 */
@SuppressWarnings("rawtypes")
public abstract class ComparableValue implements Criteria {

  private final String attributeName;
  private final Comparable value;

  ComparableValue(String attributeName, Object value) {
    if (attributeName == null || value == null) {
      throw new NullPointerException("attribute name and value must not be null");
    }
    if (!(value instanceof Comparable)) {
      throw new SearchException("Value of " + attributeName + " is not Comparable: " + value.getClass().getName());
    }
    this.attributeName = attributeName;
    this.value = (Comparable) value;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public Comparable getComparableValue() {
    return value;
  }

  @Override
  public String toString() {
    return attributeName + " " + getClass().getSimpleName() + " " + value;
  }
}
