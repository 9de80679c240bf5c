/* Stand-in for the cache core's IsNull criteria: an element that has no value for an attribute. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element that has no value for the attribute.
 */
public class IsNull implements Criteria {

  private final String attributeName;

  public IsNull(String attributeName) {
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
    return "IsNull(" + attributeName + ")";
  }
}
