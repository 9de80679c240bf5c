/* Stand-in for the cache core's Cache: a named cache over the store its manager's features manager builds (a heap store without one). */
package net.sf.ehcache;

import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;

/**
 * A cache. It gets its store when added to a CacheManager; reads drop expired elements and tell
 * the listeners.
 */
public class Cache implements Ehcache {

  private final CacheConfiguration configuration;
  private final RegisteredEventListeners listeners = new RegisteredEventListeners(this);
  private volatile CacheManager cacheManager;
  private volatile Store store;
  private volatile Status status = Status.STATUS_UNINITIALISED;

  public Cache(CacheConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Builds the store: through the manager's features manager when it has one, else a heap store.
   */
  void initialise(CacheManager manager) {
    this.cacheManager = manager;
    // Both pools are always unbounded in this stub, whatever byte limits are configured; Ehcache
    // uses bounded or manager-shared pools when such limits are set.
    Pool onHeapPool = new UnboundedPool();
    Pool onDiskPool = new UnboundedPool();
    FeaturesManager features = manager.getFeaturesManager();
    // Without a features manager this is always a heap store; Ehcache builds a disk-backed store
    // for configurations that ask for disk.
    store = features == null ? MemoryStore.create(this, onHeapPool) : features.createStore(this, onHeapPool, onDiskPool);
    if (configuration.isSearchable()) {
      Map<String, AttributeExtractor> extractors = new HashMap<String, AttributeExtractor>();
      for (SearchAttribute sa : configuration.getSearchAttributes().values()) {
        extractors.put(sa.getName(), sa.constructExtractor());
      }
      store.setAttributeExtractors(extractors);
    }
    status = Status.STATUS_ALIVE;
  }

  void dispose() {
    if (status == Status.STATUS_ALIVE) {
      status = Status.STATUS_SHUTDOWN;
      store.dispose();
    }
  }

  Store getStore() {
    return store;
  }

  public String getName() {
    return configuration.getName();
  }

  public CacheConfiguration getCacheConfiguration() {
    return configuration;
  }

  public CacheManager getCacheManager() {
    return cacheManager;
  }

  public RegisteredEventListeners getCacheEventNotificationService() {
    return listeners;
  }

  /**
   * Stores the element with the cache's lifespan when it has none of its own, then tells the
   * listeners whether it was added or updated.
   */
  public void put(Element element) {
    checkAlive();
    element.setLifespanDefaults((int) configuration.getTimeToLiveSeconds(), (int) configuration.getTimeToIdleSeconds(),
        configuration.isEternal());
    element.updateUpdateStatistics();
    if (store.put(element)) {
      listeners.notifyElementPut(element, false);
    } else {
      listeners.notifyElementUpdated(element, false);
    }
  }

  public Element get(Object key) {
    Element element = getQuiet(key);
    if (element != null) {
      element.updateAccessStatistics();
    }
    return element;
  }

  /**
   * Reads without touching access statistics; an expired element is removed and reported.
   */
  public Element getQuiet(Object key) {
    checkAlive();
    Element element = store.getQuiet(key);
    if (element != null && element.isExpired(configuration)) {
      store.removeElement(element, (e1, e2) -> e1.getVersion() == e2.getVersion());
      listeners.notifyElementExpiry(element, false);
      return null;
    }
    return element;
  }

  public boolean remove(Object key) {
    checkAlive();
    Element removed = store.remove(key);
    if (removed != null) {
      listeners.notifyElementRemoved(removed, false);
    }
    return removed != null;
  }

  public void removeAll() {
    checkAlive();
    store.removeAll();
    listeners.notifyRemoveAll(false);
  }

  public int getSize() {
    checkAlive();
    return store.getSize();
  }

  public boolean isSearchable() {
    return configuration.isSearchable();
  }

  private void checkAlive() {
    if (status != Status.STATUS_ALIVE) {
      throw new IllegalStateException("The " + getName() + " Cache is not alive (" + status + ")");
    }
  }

  @Override
  public String toString() {
    return "[ name = " + getName() + " status = " + status + " ]";
  }
}
