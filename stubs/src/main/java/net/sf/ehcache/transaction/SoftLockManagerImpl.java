/* Stand-in for the cache core's SoftLockManagerImpl: soft locks of a cache held in memory. */
package net.sf.ehcache.transaction;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.ehcache.Element;

/**
 * One soft lock per soft lock id, made by the factory on first use.
 */
public class SoftLockManagerImpl implements SoftLockManager {

  private final String cacheName;
  private final SoftLockFactory lockFactory;
  private final ConcurrentMap<SoftLockID, SoftLock> allLocks = new ConcurrentHashMap<SoftLockID, SoftLock>();

  public SoftLockManagerImpl(String cacheName, SoftLockFactory lockFactory) {
    this.cacheName = cacheName;
    this.lockFactory = lockFactory;
  }

  @Override
  public SoftLockID createSoftLockID(TransactionID transactionID, Object key, Element newElement, Element oldElement) {
    SoftLockID id = new SoftLockID(transactionID, key, newElement, oldElement);
    allLocks.putIfAbsent(id, lockFactory.newSoftLock(this, key));
    return id;
  }

  @Override
  public SoftLock findSoftLockById(SoftLockID softLockId) {
    return allLocks.get(softLockId);
  }

  @Override
  public Set<SoftLock> collectAllSoftLocksForTransactionID(TransactionID transactionID) {
    Set<SoftLock> result = new HashSet<SoftLock>();
    for (Map.Entry<SoftLockID, SoftLock> e : allLocks.entrySet()) {
      if (e.getKey().getTransactionID().equals(transactionID)) {
        result.add(e.getValue());
      }
    }
    return result;
  }

  @Override
  public void clearSoftLock(SoftLock softLock) {
    allLocks.values().removeIf(l -> l == softLock);
  }
}
