/* Stand-in for the cache core's PoolParticipant: the store side a pool calls to free space. */
package net.sf.ehcache.pool;

/**
 * A store taking part in a pool.
 */
public interface PoolParticipant {

  boolean evict(int count, long size);

  float getApproximateHitRate();

  float getApproximateMissRate();

  long getApproximateCountSize();
}
