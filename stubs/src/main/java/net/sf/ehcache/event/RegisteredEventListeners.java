/* Stand-in for the cache core's RegisteredEventListeners: passes a cache's element events to its registered listeners. */
package net.sf.ehcache.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * The listeners of one cache. Stores also send ordered events, under their key locks; no listener
 * here takes those, so they reach no one.
 */
public class RegisteredEventListeners {

  private final Ehcache cache;
  private final List<CacheEventListener> listeners = new CopyOnWriteArrayList<CacheEventListener>();

  public RegisteredEventListeners(Ehcache cache) {
    this.cache = cache;
  }

  public boolean registerListener(CacheEventListener listener) {
    return listeners.add(listener);
  }

  public boolean hasCacheEventListeners() {
    return !listeners.isEmpty();
  }

  /**
   * remoteEvent is ignored here, so every listener hears every event; Ehcache filters by each
   * listener's notification scope.
   */
  public void notifyElementPut(Element element, boolean remoteEvent) {
    tell(l -> l.notifyElementPut(cache, element));
  }

  public void notifyElementUpdated(Element element, boolean remoteEvent) {
    tell(l -> l.notifyElementUpdated(cache, element));
  }

  public void notifyElementRemoved(Element element, boolean remoteEvent) {
    tell(l -> l.notifyElementRemoved(cache, element));
  }

  public void notifyElementExpiry(Element element, boolean remoteEvent) {
    tell(l -> l.notifyElementExpired(cache, element));
  }

  public void notifyElementEvicted(Element element, boolean remoteEvent) {
    tell(l -> l.notifyElementEvicted(cache, element));
  }

  public void notifyRemoveAll(boolean remoteEvent) {
    tell(l -> l.notifyRemoveAll(cache));
  }

  public void notifyElementPutOrdered(Element element) {
  }

  public void notifyElementRemovedOrdered(Element element) {
  }

  private void tell(Consumer<CacheEventListener> event) {
    for (CacheEventListener l : listeners) {
      event.accept(l);
    }
  }
}
