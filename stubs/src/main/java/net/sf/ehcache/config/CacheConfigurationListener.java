/* Stand-in for the cache core's CacheConfigurationListener: told when a cache's heap capacity changes. */
package net.sf.ehcache.config;

/**
 * Listener for changes of a cache configuration.
 */
public interface CacheConfigurationListener {

  void memoryCapacityChanged(long oldCapacity, long newCapacity);
}
