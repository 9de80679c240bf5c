/* Stand-in for the cache core's NotILike criteria: a string attribute that does not match a wildcard pattern. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose string attribute does not match a pattern, ignoring case. In the pattern
 * '*' stands for any run of characters and '?' for any one character.
 */
public class NotILike extends AttributeValueCriteria {

  public NotILike(String attributeName, String regex) {
    super(attributeName, regex, "pattern");
  }

  /**
   * @return the wildcard pattern as given
   */
  public String getRegex() {
    return (String) value();
  }
}
