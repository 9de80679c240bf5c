/* Stand-in for the cache core's ILike criteria: a string attribute that matches a wildcard pattern. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element whose string attribute matches a pattern, ignoring case. In the pattern
 * '*' stands for any run of characters and '?' for any one character.
 */
public class ILike extends AttributeValueCriteria {

  public ILike(String attributeName, String regex) {
    super(attributeName, regex, "pattern");
  }

  /**
   * @return the wildcard pattern as given
   */
  public String getRegex() {
    return (String) value();
  }
}
