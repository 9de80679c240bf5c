/* Stand-in for the cache core's Status: the lifecycle states of caches, stores and managers. */
package net.sf.ehcache;

/**
 * Lifecycle state.
 */
public enum Status {
  STATUS_UNINITIALISED, STATUS_ALIVE, STATUS_SHUTDOWN
}
