/* Stand-in for the cache core's Count aggregator: the number of matching elements. */
package net.sf.ehcache.search.aggregator;

import net.sf.ehcache.search.Attribute;

/**
 * The number of matching elements.
 */
public class Count implements AggregatorInstance<Integer> {

  public Attribute<?> getAttribute() {
    return null;
  }
}
