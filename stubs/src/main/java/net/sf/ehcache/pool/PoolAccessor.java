/* Stand-in for the cache core's PoolAccessor: one store's account in a pool. */
package net.sf.ehcache.pool;

/**
 * One store's account in a pool.
 */
public interface PoolAccessor {

  /**
   * Charges an entry; returns the size added, or a negative value when the pool refuses it.
   */
  long add(Object key, Object value, Object container, boolean force);

  /**
   * Refunds an entry of the given size; returns the size freed.
   */
  long delete(long sizeOf);

  /**
   * Bytes held, negative when not tallied.
   */
  long getSize();

  void clear();

  /**
   * Leaves the pool.
   */
  void unlink();
}
