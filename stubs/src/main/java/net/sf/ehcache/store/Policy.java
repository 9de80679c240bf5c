/* Stand-in for the cache core's Policy: picks an eviction victim from a sample (least recently used here). */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * An eviction policy.
 */
public interface Policy {

  /**
   * Least recently used: the element read (or, if never read, created) longest ago.
   */
  Policy LRU = new Policy() {
    @Override
    public boolean compare(Element element1, Element element2) {
      return lastUse(element2) < lastUse(element1);
    }

    private long lastUse(Element e) {
      return Math.max(e.getLastAccessTime(), e.getCreationTime());
    }
  };

  /**
   * True when element2 should go before element1.
   */
  boolean compare(Element element1, Element element2);

  /**
   * The sampled element to evict, never the one just added; null when there is none.
   */
  default Element selectedBasedOnPolicy(Element[] sampledElements, Element justAdded) {
    Element victim = null;
    for (Element e : sampledElements) {
      if (e != null && !e.equals(justAdded) && (victim == null || compare(victim, e))) {
        victim = e;
      }
    }
    return victim;
  }
}
