/* Stand-in for the cache core's Element: a key, a value, its version, times, time to live/idle and id. */
package net.sf.ehcache;

import java.io.Serializable;

import net.sf.ehcache.config.CacheConfiguration;

/**
 * A cache entry. Equality is by key. Times are in milliseconds, time to live and time to idle in
 * seconds; with both 0 the element does not expire.
 */
public class Element implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Object key;
  private final Object value;
  private final long version;
  private volatile long hitCount;
  private volatile int timeToLive;
  private volatile int timeToIdle;
  private volatile boolean cacheDefaultLifespan = true;
  private final long creationTime;
  private volatile long lastAccessTime;
  private volatile long lastUpdateTime;
  private volatile long id;

  public Element(Object key, Object value) {
    this(key, value, 1L);
  }

  public Element(Object key, Object value, long version) {
    this.key = key;
    this.value = value;
    this.version = version;
    this.creationTime = System.currentTimeMillis();
  }

  public Element(Object key, Object value, long version, long creationTime, long lastAccessTime, long hitCount,
                 boolean cacheDefaultLifespan, int timeToLive, int timeToIdle, long lastUpdateTime) {
    this.key = key;
    this.value = value;
    this.version = version;
    this.creationTime = creationTime;
    this.lastAccessTime = lastAccessTime;
    this.hitCount = hitCount;
    this.cacheDefaultLifespan = cacheDefaultLifespan;
    this.timeToLive = timeToLive;
    this.timeToIdle = timeToIdle;
    this.lastUpdateTime = lastUpdateTime;
  }

  /**
   * The key as a Serializable; throws CacheException when it is not one.
   */
  public Serializable getKey() {
    if (key == null || key instanceof Serializable) {
      return (Serializable) key;
    }
    throw new CacheException("The key " + key + " is not Serializable. Consider using Element.getObjectKey()");
  }

  public Object getObjectKey() {
    return key;
  }

  /**
   * The value as a Serializable; throws CacheException when it is not one.
   */
  public Serializable getValue() {
    if (value == null || value instanceof Serializable) {
      return (Serializable) value;
    }
    throw new CacheException("The value " + value + " for key " + key + " is not Serializable. Consider using Element.getObjectValue()");
  }

  public Object getObjectValue() {
    return value;
  }

  public boolean isSerializable() {
    return (key == null || key instanceof Serializable) && (value == null || value instanceof Serializable);
  }

  public long getVersion() {
    return version;
  }

  public long getHitCount() {
    return hitCount;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public long getLastAccessTime() {
    return lastAccessTime;
  }

  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  public int getTimeToLive() {
    return timeToLive;
  }

  public int getTimeToIdle() {
    return timeToIdle;
  }

  /**
   * True while the lifespan is still the cache's default one.
   */
  public boolean usesCacheDefaultLifespan() {
    return cacheDefaultLifespan;
  }

  /**
   * Applies the cache's lifespan to an element that still uses the default one.
   */
  public void setLifespanDefaults(int ttl, int tti, boolean eternal) {
    if (cacheDefaultLifespan) {
      this.timeToLive = eternal ? 0 : ttl;
      this.timeToIdle = eternal ? 0 : tti;
    }
  }

  public boolean isEternal() {
    return timeToLive == 0 && timeToIdle == 0;
  }

  /**
   * Creation plus time to live, or last access (creation if never read) plus time to idle,
   * whichever comes first; Long.MAX_VALUE for an eternal element.
   */
  public long getExpirationTime() {
    if (isEternal()) {
      return Long.MAX_VALUE;
    }
    long ttlExpiry = timeToLive == 0 ? Long.MAX_VALUE : creationTime + timeToLive * 1000L;
    long mostRecent = Math.max(creationTime, lastAccessTime);
    long ttiExpiry = timeToIdle == 0 ? Long.MAX_VALUE : mostRecent + timeToIdle * 1000L;
    return Math.min(ttlExpiry, ttiExpiry);
  }

  public boolean isExpired() {
    return !isEternal() && System.currentTimeMillis() > getExpirationTime();
  }

  /**
   * Expiry judged with the cache's lifespan when the element still uses the default one.
   */
  public boolean isExpired(CacheConfiguration config) {
    if (cacheDefaultLifespan) {
      if (config.isEternal()) {
        return false;
      }

      Element probe = new Element(key, value, version, creationTime, lastAccessTime, hitCount, false,
          (int) config.getTimeToLiveSeconds(), (int) config.getTimeToIdleSeconds(), lastUpdateTime);
      return probe.isExpired();
    }
    return isExpired();
  }

  /**
   * Records a read.
   */
  public void updateAccessStatistics() {
    lastAccessTime = System.currentTimeMillis();
    hitCount++;
  }

  public void updateUpdateStatistics() {
    lastUpdateTime = System.currentTimeMillis();
  }

  long getId() {
    return id;
  }

  void setId(long id) {
    if (id == 0) {
      throw new IllegalArgumentException("Id cannot be 0");
    }
    this.id = id;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof Element)) {
      return false;
    }

    Object otherKey = ((Element) object).key;
    // Two null keys are equal here. In Ehcache, an element with a null key equals no element.
    return key == null ? otherKey == null : key.equals(otherKey);
  }

  @Override
  public int hashCode() {
    return key == null ? 0 : key.hashCode();
  }

  @Override
  public String toString() {
    return "[ key = " + key + ", value=" + value + ", version=" + version + ", hitCount=" + hitCount
        + ", CreationTime = " + creationTime + ", LastAccessTime = " + lastAccessTime + " ]";
  }
}
