/* Stand-in for the cluster toolkit's NonStopConfigurationRegistry: timeouts registered per clustered object. */
package org.quarorio.toolkit.nonstop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quarorio.toolkit.ToolkitObjectType;

/**
 * One client's timeouts, by object name and type. A query on a cache that takes longer than the
 * search timeout registered for it fails.
 */
public class NonStopConfigurationRegistry {

  private final Map<String, Long> searchTimeouts = new ConcurrentHashMap<String, Long>();

  public void registerTimeoutForSearch(long timeoutMillis, String name, ToolkitObjectType type) {
    searchTimeouts.put(type + ":" + name, timeoutMillis);
  }

  /**
   * The registered search timeout in milliseconds, or 0 when none is registered.
   */
  public long getTimeoutForSearch(String name, ToolkitObjectType type) {
    Long timeout = searchTimeouts.get(type + ":" + name);
    return timeout == null ? 0 : timeout;
  }
}
