/* Stand-in for the restart store's RestartableObject: an object whose state the log restores. */
package com.symelia.frs.object;

/**
 * An object the log restores at startup: it is handed, once per key, the last value logged for
 * that key and not removed since.
 */
public interface RestartableObject<I, K, V> {

  I getId();

  void replayPut(K key, V value);
}
