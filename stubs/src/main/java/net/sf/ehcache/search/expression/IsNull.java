/* Stand-in for the cache core's IsNull criteria: an element that has no value for an attribute. */
package net.sf.ehcache.search.expression;

/**
 * Matches an element that has no value for the attribute.
 */
public class IsNull extends AttributeCriteria {

  public IsNull(String attributeName) {
    super(attributeName);
  }
}
