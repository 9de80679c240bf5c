/* Stand-in for the cache core's LockType: read or write. */
package net.sf.ehcache.concurrent;

/**
 * Kind of lock.
 */
public enum LockType {
  READ, WRITE
}
