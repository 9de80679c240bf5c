/* Stand-in for the cache core's CacheLockProvider: hands out the lock of a key. */
package net.sf.ehcache.concurrent;

/**
 * Gives the lock guarding a key.
 */
public interface CacheLockProvider {

  Sync getSyncForKey(Object key);
}
