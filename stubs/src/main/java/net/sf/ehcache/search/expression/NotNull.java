/* Stand-in for the cache core's NotNull criteria: an element that has a value for an attribute. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element that has a value for the attribute.
 */
public class NotNull implements Criteria {

  private final String attributeName;

  public NotNull(String attributeName) {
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
    return "NotNull(" + attributeName + ")";
  }
}
