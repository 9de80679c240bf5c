/* Stand-in for the cluster toolkit's OneOf clause: an attribute equal to one of several values. */
package org.quarorio.toolkit.search.expression;

import java.util.Collection;
import java.util.Map;

public class OneOf implements Clause {

  private final String        name;
  private final Collection<?> values;

  public OneOf(String name, Collection<?> values) {
    this.name = name;
    this.values = values;
  }

  @Override
  public boolean matches(Map<String, Object> attributes) {
    Object v = attributes.get(name);
    return v != null && values.contains(v);
  }
}
