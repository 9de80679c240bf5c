/* Stand-in for the cache core's ReadWriteLockSync: a Sync over a ReentrantReadWriteLock. */
package net.sf.ehcache.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A Sync over a reentrant read-write lock.
 */
public class ReadWriteLockSync implements Sync {

  private final ReentrantReadWriteLock rrwl;

  public ReadWriteLockSync() {
    this(new ReentrantReadWriteLock());
  }

  public ReadWriteLockSync(ReentrantReadWriteLock lock) {
    this.rrwl = lock;
  }

  private Lock side(LockType type) {
    return type == LockType.READ ? rrwl.readLock() : rrwl.writeLock();
  }

  @Override
  public void lock(LockType type) {
    side(type).lock();
  }

  @Override
  public boolean tryLock(LockType type, long msec) throws InterruptedException {
    return side(type).tryLock(msec, TimeUnit.MILLISECONDS);
  }

  @Override
  public void unlock(LockType type) {
    side(type).unlock();
  }

  @Override
  public boolean isHeldByCurrentThread(LockType type) {
    return type == LockType.READ ? rrwl.getReadHoldCount() > 0 : rrwl.isWriteLockedByCurrentThread();
  }

  public ReadWriteLock getReadWriteLock() {
    return rrwl;
  }
}
