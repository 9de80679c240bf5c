/* Stand-in for the cache core's AtomicLongSequence: an in-memory sequence starting at 1. */
package net.sf.ehcache.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 1, 2, 3, ... in memory.
 */
public class AtomicLongSequence implements LongSequence {

  private final AtomicLong value = new AtomicLong();

  @Override
  public long next() {
    return value.incrementAndGet();
  }
}
