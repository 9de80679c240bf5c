package org.hibernate.collection;

import java.util.Collection;
import java.util.Map;

/**
 * Test collection of the same shape as Hibernate's persistent map and bag, whose query methods
 * the adapter rewrites.
 */
public class PersistentMapBag extends AbstractPersistentCollection implements MapBagQueries {

  protected Map map;
  protected Collection bag;

  public PersistentMapBag(final Map map, final Collection bag) {
    this.map = map;
    this.bag = bag;
  }

  public boolean contains(final Object element) {
    read();
    return bag.contains(element);
  }

  public boolean containsKey(final Object key) {
    read();
    return map.containsKey(key);
  }

  public boolean containsValue(final Object value) {
    read();
    return map.containsValue(value);
  }

  public int size() {
    read();
    return map.size();
  }

  public boolean isEmpty() {
    read();
    return map.isEmpty();
  }

  public Object get(final Object key) {
    return map.get(key);
  }

}
