/* Stand-in for the cluster toolkit's ToolkitMap: a named map shared by all clients of the cluster. */
package org.quarorio.toolkit.collections;

import java.util.concurrent.ConcurrentMap;

/**
 * A clustered map. Every operation sees the writes of all clients; the views (keySet, values,
 * entrySet) are copies taken at the call.
 */
public interface ToolkitMap<K, V> extends ConcurrentMap<K, V> {

  /**
   * Removes the map and its data from the cluster. Getting the name again gives a new, empty map.
   */
  void destroy();
}
