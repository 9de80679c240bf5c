/* Stand-in for the cache core's SetAsList: a set seen as a list, in the set's iteration order. */
package net.sf.ehcache.util;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.Set;

/**
 * A read-only list view of a set; index access walks the set.
 *
 * @param <T> element type
 */
public class SetAsList<T> extends AbstractList<T> {

  private final Set<T> set;

  public SetAsList(Set<T> set) {
    this.set = set;
  }

  @Override
  public T get(int index) {
    if (index < 0) {
      throw new IndexOutOfBoundsException("Index: " + index);
    }
    int i = 0;
    for (T t : set) {
      if (i++ == index) {
        return t;
      }
    }
    throw new IndexOutOfBoundsException("Index: " + index);
  }

  @Override
  public int size() {
    return set.size();
  }

  @Override
  public Iterator<T> iterator() {
    return set.iterator();
  }

  @Override
  public boolean contains(Object o) {
    return set.contains(o);
  }
}
