/* Stand-in for the cluster toolkit's Exists clause: the entry has the attribute. */
package org.quarorio.toolkit.search.expression;

import java.util.Map;

public class Exists implements Clause {

  private final String name;

  public Exists(String name) {
    this.name = name;
  }

  @Override
  public boolean matches(Map<String, Object> attributes) {
    return attributes.get(name) != null;
  }
}
