/* Stand-in for the cache core's SoftLockManager: keeps a cache's soft locks by id and transaction. */
package net.sf.ehcache.transaction;

import java.util.Set;

import net.sf.ehcache.Element;

/**
 * The soft locks of one cache.
 */
public interface SoftLockManager {

  SoftLockID createSoftLockID(TransactionID transactionID, Object key, Element newElement, Element oldElement);

  SoftLock findSoftLockById(SoftLockID softLockId);

  Set<SoftLock> collectAllSoftLocksForTransactionID(TransactionID transactionID);

  void clearSoftLock(SoftLock softLock);
}
