/* Stand-in for the cluster toolkit's Equals clause: an attribute equal to a value. */
package org.quarorio.toolkit.search.expression;

import java.util.Map;

public class Equals implements Clause {

  private final String name;
  private final Object value;

  public Equals(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public boolean matches(Map<String, Object> attributes) {
    Object v = attributes.get(name);
    return v != null && v.equals(value);
  }
}
