/* Stand-in for the cache core's RegisteredEventListeners: passes a cache's element events to its registered listeners. */
package net.sf.ehcache.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * The listeners of one cache. Ordered events, sent by stores under their key locks, reach the
 * listeners registered as ordered; the other events reach the plain listeners.
 */
public class RegisteredEventListeners {

  private final Ehcache cache;
  private final List<CacheEventListener> listeners = new CopyOnWriteArrayList<CacheEventListener>();
  private final List<CacheEventListener> orderedListeners = new CopyOnWriteArrayList<CacheEventListener>();

  public RegisteredEventListeners(Ehcache cache) {
    this.cache = cache;
  }

  public boolean registerListener(CacheEventListener listener) {
    return listeners.add(listener);
  }

  public boolean registerOrderedListener(CacheEventListener listener) {
    return orderedListeners.add(listener);
  }

  public boolean unregisterListener(CacheEventListener listener) {
    return listeners.remove(listener) | orderedListeners.remove(listener);
  }

  public boolean hasCacheEventListeners() {
    return !listeners.isEmpty();
  }

  public void notifyElementPut(Element element, boolean remoteEvent) {
    for (CacheEventListener l : listeners) {
      l.notifyElementPut(cache, element);
    }
  }

  public void notifyElementUpdated(Element element, boolean remoteEvent) {
    for (CacheEventListener l : listeners) {
      l.notifyElementUpdated(cache, element);
    }
  }

  public void notifyElementRemoved(Element element, boolean remoteEvent) {
    for (CacheEventListener l : listeners) {
      l.notifyElementRemoved(cache, element);
    }
  }

  public void notifyElementExpiry(Element element, boolean remoteEvent) {
    for (CacheEventListener l : listeners) {
      l.notifyElementExpired(cache, element);
    }
  }

  public void notifyElementEvicted(Element element, boolean remoteEvent) {
    for (CacheEventListener l : listeners) {
      l.notifyElementEvicted(cache, element);
    }
  }

  public void notifyRemoveAll(boolean remoteEvent) {
    for (CacheEventListener l : listeners) {
      l.notifyRemoveAll(cache);
    }
  }

  public void notifyElementPutOrdered(Element element) {
    for (CacheEventListener l : orderedListeners) {
      l.notifyElementPut(cache, element);
    }
  }

  public void notifyElementRemovedOrdered(Element element) {
    for (CacheEventListener l : orderedListeners) {
      l.notifyElementRemoved(cache, element);
    }
  }
}
