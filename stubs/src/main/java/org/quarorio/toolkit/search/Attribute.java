/* Stand-in for the cluster toolkit's search Attribute: a named search attribute. */
package org.quarorio.toolkit.search;

/**
 * A search attribute, known by name.
 */
public class Attribute<T> {

  private final String name;

  public Attribute(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
