/* Stand-in for the cache core's SoftLock: the lock a transaction holds on one key. */
package net.sf.ehcache.transaction;

/**
 * A transaction's lock on a key.
 */
public interface SoftLock {

  Object getKey();
}
