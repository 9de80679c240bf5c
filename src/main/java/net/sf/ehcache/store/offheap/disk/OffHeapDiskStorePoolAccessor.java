package net.sf.ehcache.store.offheap.disk;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolParticipant;

/**
 * A disk store's account in a bounded disk pool. Its size is the bytes the store occupies in its
 * data file, so refunds need no bookkeeping. An entry is admitted once the pool is under its bound,
 * the store evicting its own entries to get there; a forced (pinned) entry is always admitted.
 */
public class OffHeapDiskStorePoolAccessor implements PoolAccessor {

  private final Pool pool;
  private final PoolParticipant participant;
  private final OffHeapDiskStore store;

  public OffHeapDiskStorePoolAccessor(Pool pool, PoolParticipant participant, OffHeapDiskStore store) {
    this.pool = pool;
    this.participant = participant;
    this.store = store;
  }

  @Override
  public long add(Object key, Object value, Object container, boolean force) {
    // Pinned entries skip the loop. Otherwise one entry is evicted per pass until the total of all
    // accessors drops below the maximum.
    while (!force && poolSize() >= pool.getMaxSize()) {
      if (!participant.evict(1, 0)) {
        // Returning -1 rejects the entry when the store can evict nothing more.
        return -1;
      }
    }
    // Nothing is charged here because the size is read from the store's occupied memory.
    return 0;
  }

  @Override
  public long delete(long sizeOf) {
    return sizeOf;
  }

  @Override
  public long getSize() {
    return store.getOccupiedMemory();
  }

  @Override
  public void clear() {
  }

  @Override
  public void unlink() {
    pool.removePoolAccessor(this);
  }

  private long poolSize() {
    long size = 0;
    for (PoolAccessor accessor : pool.getPoolAccessors()) {
      // Negative sizes count as zero, so no accessor lowers the total.
      size += Math.max(0, accessor.getSize());
    }
    return size;
  }
}
