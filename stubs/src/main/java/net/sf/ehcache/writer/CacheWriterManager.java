/* Stand-in for the cache core's CacheWriterManager: passes a cache's writes and removals on to its writer. */
package net.sf.ehcache.writer;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

/**
 * Receives the writes and removals a store makes for a cache writer.
 */
public interface CacheWriterManager {

  void put(Element element) throws CacheException;

  void remove(CacheEntry entry) throws CacheException;
}
