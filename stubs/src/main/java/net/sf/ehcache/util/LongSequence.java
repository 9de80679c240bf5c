/* Stand-in for the cache core's LongSequence: a source of increasing numbers. */
package net.sf.ehcache.util;

/**
 * A sequence of longs.
 */
public interface LongSequence {

  long next();
}
