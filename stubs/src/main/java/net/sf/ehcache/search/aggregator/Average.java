/* Stand-in for the cache core's Average aggregator: the average of the values of an attribute. */
package net.sf.ehcache.search.aggregator;

import net.sf.ehcache.search.Attribute;

/**
 * The average of the values of an attribute over the matching elements.
 */
public class Average<T> implements AggregatorInstance<T> {

  private final Attribute<?> attribute;

  public Average(Attribute<?> attribute) {
    if (attribute == null) {
      throw new NullPointerException("attribute");
    }
    this.attribute = attribute;
  }

  public Attribute<?> getAttribute() {
    return attribute;
  }
}
