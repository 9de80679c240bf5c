/* Stand-in for the cache core's ElementData: an element's value and metadata without its key, as a clustered map stores it. */
package net.sf.ehcache;

import java.io.Serializable;

/**
 * The value and metadata of an element, from which the element is rebuilt with its key.
 */
public class ElementData implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Object value;
  private final long version;
  private final long creationTime;
  private final long lastAccessTime;
  private final long hitCount;
  private final boolean cacheDefaultLifespan;
  private final int timeToLive;
  private final int timeToIdle;
  private final long lastUpdateTime;

  /**
   * Public and concrete here; Ehcache's ElementData is abstract, with eternal and non-eternal
   * subclasses.
   */
  public ElementData(Element element) {
    this.value = element.getObjectValue();
    this.version = element.getVersion();
    this.creationTime = element.getCreationTime();
    this.lastAccessTime = element.getLastAccessTime();
    this.hitCount = element.getHitCount();
    this.cacheDefaultLifespan = element.usesCacheDefaultLifespan();
    this.timeToLive = element.getTimeToLive();
    this.timeToIdle = element.getTimeToIdle();
    this.lastUpdateTime = element.getLastUpdateTime();
  }

  public Object getValue() {
    return value;
  }

  public Element createElement(Object key) {
    return new Element(key, value, version, creationTime, lastAccessTime, hitCount, cacheDefaultLifespan,
        timeToLive, timeToIdle, lastUpdateTime);
  }
}
