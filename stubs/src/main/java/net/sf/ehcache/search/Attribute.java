/* Stand-in for the cache core's search Attribute: a named search attribute. */
package net.sf.ehcache.search;

/**
 * A search attribute, known by its name only. Two attributes with the same name are equal, whatever
 * their type parameter.
 *
 * @param <T> the type of the attribute's values
 */
public class Attribute<T> {

  private final String attributeName;

  public Attribute(String attributeName) {
    if (attributeName == null) {
      throw new NullPointerException("attribute name");
    }
    this.attributeName = attributeName;
  }

  public String getAttributeName() {
    return attributeName;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Attribute && attributeName.equals(((Attribute<?>) obj).attributeName);
  }

  @Override
  public int hashCode() {
    return attributeName.hashCode();
  }

  @Override
  public String toString() {
    return attributeName;
  }
}
