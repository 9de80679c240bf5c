/* Helper for the criteria stand-ins IsNull and NotNull: one attribute. */
package net.sf.ehcache.search.expression;

/**
 * Base of the criteria that hold only an attribute name, not null.
 */
abstract class AttributeCriteria implements Criteria {

  private final String attributeName;

  AttributeCriteria(String attributeName) {
    if (attributeName == null) {
      throw new NullPointerException("attribute name");
    }
    this.attributeName = attributeName;
  }

  public String getAttributeName() {
    return attributeName;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + attributeName + ")";
  }
}
