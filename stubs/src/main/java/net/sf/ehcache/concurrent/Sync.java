/* Stand-in for the cache core's Sync: a read/write lock held by key. */
package net.sf.ehcache.concurrent;

/**
 * A lock with read and write sides.
 */
public interface Sync {
}
