package net.sf.ehcache.store.offheap.pool.impl;

/**
 * Thrown by a pooled segment that has no room and leaves it to the pool to decide which store
 * gives up entries. The writer asks the pool's evictor to free space, then retries.
 */
public class CrossPoolEvictionException extends RuntimeException {

  /**
   * Only the message is carried, so one fixed serialVersionUID covers every instance.
   */
  private static final long serialVersionUID = 1L;

  public CrossPoolEvictionException(String message) {
    super(message);
  }
}
