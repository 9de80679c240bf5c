/* Stand-in for the restart store's RegisterableObjectManager: an object manager objects register with. */
package com.symelia.frs.object;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps registered objects by id and hands replayed entries to them; entries for an id with no
 * registered object are dropped.
 */
public class RegisterableObjectManager<I, K, V> implements ObjectManager<I, K, V> {

  private final Map<I, RestartableObject<I, K, V>> objects = new ConcurrentHashMap<I, RestartableObject<I, K, V>>();

  public void registerObject(RestartableObject<I, K, V> object) {
    objects.put(object.getId(), object);
  }

  @Override
  public void replayPut(I id, K key, V value) {
    RestartableObject<I, K, V> object = objects.get(id);
    if (object != null) {
      object.replayPut(key, value);
    }
  }
}
