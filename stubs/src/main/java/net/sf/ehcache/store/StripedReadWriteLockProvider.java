/* Stand-in for the cache core's StripedReadWriteLockProvider: a store that hands out striped locks. */
package net.sf.ehcache.store;

import net.sf.ehcache.concurrent.StripedReadWriteLock;

/**
 * Creates striped read-write locks.
 */
public interface StripedReadWriteLockProvider {

  StripedReadWriteLock createStripedReadWriteLock();
}
