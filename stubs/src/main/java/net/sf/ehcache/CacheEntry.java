/* Stand-in for the cache core's CacheEntry: a key with its element (null when there was none). */
package net.sf.ehcache;

/**
 * A key and the element held for it, handed to cache writers.
 */
public class CacheEntry {
  private final Object key;
  private final Element element;

  public CacheEntry(Object key, Element element) {
    this.key = key;
    this.element = element;
  }

  public Object getKey() {
    return key;
  }

  public Element getElement() {
    return element;
  }
}
