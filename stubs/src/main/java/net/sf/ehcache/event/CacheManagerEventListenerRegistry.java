/* Stand-in for the cache core's CacheManagerEventListenerRegistry: a manager's listeners, called on its events. */
package net.sf.ehcache.event;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners of one cache manager.
 */
public class CacheManagerEventListenerRegistry {

  private final Set<CacheManagerEventListener> listeners = new CopyOnWriteArraySet<CacheManagerEventListener>();

  public boolean registerListener(CacheManagerEventListener listener) {
    return listener != null && listeners.add(listener);
  }

  public Set<CacheManagerEventListener> getRegisteredListeners() {
    return listeners;
  }

  public void init() {
    for (CacheManagerEventListener l : listeners) {
      l.init();
    }
  }

  public void dispose() {
    for (CacheManagerEventListener l : listeners) {
      l.dispose();
    }
  }

  public void notifyCacheAdded(String cacheName) {
    for (CacheManagerEventListener l : listeners) {
      l.notifyCacheAdded(cacheName);
    }
  }
}
