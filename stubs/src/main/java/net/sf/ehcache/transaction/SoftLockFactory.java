/* Stand-in for the cache core's SoftLockFactory: makes the soft lock of a key. */
package net.sf.ehcache.transaction;

/**
 * Makes soft locks.
 */
public interface SoftLockFactory {

  SoftLock newSoftLock(SoftLockManager manager, Object key);
}
