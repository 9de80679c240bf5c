/* Stand-in for the cache core's ElementIdHelper: access to the id a searchable store gives an element. */
package net.sf.ehcache;

/**
 * Reads and sets the element id; 0 means the element has none.
 */
public final class ElementIdHelper {

  private ElementIdHelper() {
  }

  public static boolean hasId(Element e) {
    return e.getId() != 0;
  }

  public static long getId(Element e) {
    return e.getId();
  }

  public static void setId(Element e, long id) {
    e.setId(id);
  }
}
