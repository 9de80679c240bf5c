/* Stand-in for the cache core's NotILike criteria: a string attribute that does not match a wildcard pattern. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose string attribute does not match a pattern, ignoring case. In the pattern
 * '*' stands for any run of characters and '?' for any one character.
 */
public class NotILike implements Criteria {

  private final String attributeName;
  private final String regex;

  public NotILike(String attributeName, String regex) {
    if (attributeName == null || regex == null) {
      throw new NullPointerException("attribute name and pattern must not be null");
    }
    this.attributeName = attributeName;
    this.regex = regex;
  }

  public String getAttributeName() {
    return attributeName;
  }

  /**
   * @return the wildcard pattern as given
   */
  public String getRegex() {
    return regex;
  }

  @Override
  public String toString() {
    return attributeName + " NotILike " + regex;
  }
}
