package net.sf.ehcache.store.offheap.pool;

import net.sf.ehcache.pool.PoolParticipant;

/**
 * A store drawing on an {@link OffHeapPool}, which the pool asks to give up entries.
 */
public interface OffHeapPoolParticipant extends PoolParticipant {

  /**
   * Evicts without touching the segment that holds {@code excludedHash}; true if anything went.
   */
  boolean evict(int count, long size, int excludedHash);

  /**
   * Off-heap bytes this participant holds.
   */
  long getSizeInBytes();
}
