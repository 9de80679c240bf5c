/* Stand-in for the cache core's WriteBehind: queues a cache's writes and deletes for a writer to apply later. */
package net.sf.ehcache.writer.writebehind;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Write-behind: operations are queued and applied to the writer later.
 */
public interface WriteBehind {

  void start(CacheWriter writer);

  void write(Element element);

  void delete(CacheEntry entry);

  void stop();

  long getQueueSize();
}
