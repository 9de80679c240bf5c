/* Stand-in for the cache core's InCollection criteria: an attribute equal to one of some values. */
package net.sf.ehcache.search.expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Matches an element whose attribute equals one of the given values; an empty collection matches
 * nothing.
 */
public class InCollection implements Criteria {

  private final String attributeName;
  private final Collection<?> values;

  public InCollection(String attributeName, Collection<?> values) {
    if (attributeName == null || values == null) {
      throw new NullPointerException("attribute name and values must not be null");
    }
    this.attributeName = attributeName;
    this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
  }

  public String getAttributeName() {
    return attributeName;
  }

  public Collection<?> values() {
    return values;
  }

  @Override
  public String toString() {
    return attributeName + " in " + values;
  }
}
