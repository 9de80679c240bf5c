/* Stand-in for the cache core's StripedReadWriteLock: read-write locks striped over keys. */
package net.sf.ehcache.concurrent;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Striped read-write locks.
 */
public interface StripedReadWriteLock extends CacheLockProvider {

  ReadWriteLock getLockForKey(Object key);

  @Override
  ReadWriteLockSync getSyncForKey(Object key);

  List<ReadWriteLockSync> getAllSyncs();
}
