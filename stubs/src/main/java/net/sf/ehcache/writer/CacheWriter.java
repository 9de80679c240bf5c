/* Stand-in for the cache core's CacheWriter: writes cache changes to an underlying resource. */
package net.sf.ehcache.writer;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

/**
 * Writes cache changes to an underlying resource.
 */
public interface CacheWriter {

  void write(Element element) throws CacheException;

  void delete(CacheEntry entry) throws CacheException;
}
