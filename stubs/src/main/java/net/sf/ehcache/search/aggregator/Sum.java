/* Stand-in for the cache core's Sum aggregator: the sum of the values of an attribute. */
package net.sf.ehcache.search.aggregator;

import net.sf.ehcache.search.Attribute;

/**
 * The sum of the values of an attribute over the matching elements.
 */
public class Sum<T> implements AggregatorInstance<T> {

  private final Attribute<?> attribute;

  public Sum(Attribute<?> attribute) {
    if (attribute == null) {
      throw new NullPointerException("attribute");
    }
    this.attribute = attribute;
  }

  public Attribute<?> getAttribute() {
    return attribute;
  }
}
