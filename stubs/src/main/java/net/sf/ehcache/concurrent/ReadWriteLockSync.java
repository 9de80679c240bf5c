/* Stand-in for the cache core's ReadWriteLockSync: a Sync over a ReentrantReadWriteLock. */
package net.sf.ehcache.concurrent;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A Sync over a reentrant read-write lock.
 */
public class ReadWriteLockSync implements Sync {

  /**
   * Unlike the library's class, this stub has no lock, unlock or tryLock; locking goes only
   * through getReadWriteLock.
   */
  private final ReentrantReadWriteLock rrwl;

  public ReadWriteLockSync() {
    this(new ReentrantReadWriteLock());
  }

  public ReadWriteLockSync(ReentrantReadWriteLock lock) {
    this.rrwl = lock;
  }

  public ReadWriteLock getReadWriteLock() {
    return rrwl;
  }
}
