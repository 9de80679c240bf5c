/* Stand-in for the cache core's NotNull criteria: an element that has a value for an attribute. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element that has a value for the attribute.
 */
public class NotNull extends AttributeCriteria {

  public NotNull(String attributeName) {
    super(attributeName);
  }
}
