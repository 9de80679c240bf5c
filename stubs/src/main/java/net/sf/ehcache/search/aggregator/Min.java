/* Stand-in for the cache core's Min aggregator: the smallest value of an attribute. */
package net.sf.ehcache.search.aggregator;

import net.sf.ehcache.search.Attribute;

/**
 * The smallest value of an attribute over the matching elements.
 */
public class Min<T> implements AggregatorInstance<T> {

  private final Attribute<?> attribute;

  public Min(Attribute<?> attribute) {
    if (attribute == null) {
      throw new NullPointerException("attribute");
    }
    this.attribute = attribute;
  }

  public Attribute<?> getAttribute() {
    return attribute;
  }
}
