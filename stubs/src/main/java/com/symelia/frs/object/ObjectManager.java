/* Stand-in for the restart store's ObjectManager: routes replayed entries to their objects. */
package com.symelia.frs.object;

/**
 * Routes each replayed entry to the object with its id.
 */
public interface ObjectManager<I, K, V> {

  void replayPut(I id, K key, V value);
}
