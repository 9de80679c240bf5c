/* Stand-in for the cache core's Max aggregator: the largest value of an attribute. */
package net.sf.ehcache.search.aggregator;

import net.sf.ehcache.search.Attribute;

/**
 * The largest value of an attribute over the matching elements.
 */
public class Max<T> implements AggregatorInstance<T> {

  private final Attribute<?> attribute;

  public Max(Attribute<?> attribute) {
    if (attribute == null) {
      throw new NullPointerException("attribute");
    }
    this.attribute = attribute;
  }

  public Attribute<?> getAttribute() {
    return attribute;
  }
}
