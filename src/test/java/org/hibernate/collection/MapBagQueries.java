package org.hibernate.collection;

/**
 * The methods of PersistentMapBag that the adapter rewrites, seen from outside the instrumenting
 * class loader.
 */
public interface MapBagQueries {
  boolean contains(Object element);
  boolean containsKey(Object key);
  boolean containsValue(Object value);
  int size();
  boolean isEmpty();
  Object get(Object key);

}
