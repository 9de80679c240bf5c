package net.sf.ehcache.store.offheap.pool;

import com.symelia.offheapstore.paging.PageSource;

import java.util.Collection;

import net.sf.ehcache.store.offheap.configuration.OffHeapConfiguration;

/**
 * Off-heap memory shared by several stores: one page source, and an evictor that frees space
 * across the stores registered as participants.
 */
public interface OffHeapPool {

  /**
   * Every participant takes pages from this one source, so they all compete for the same memory.
   */
  PageSource getPageSource();

  OffHeapConfiguration getPoolConfiguration();

  void registerParticipant(OffHeapPoolParticipant participant);

  void unregisterParticipant(OffHeapPoolParticipant participant);

  /**
   * The participants registered so far.
   */
  Collection<OffHeapPoolParticipant> getPoolAccessors();

  /**
   * freeSpace is given the participants to consider instead of reading them from the pool itself.
   */
  Evictor getEvictor();

  /**
   * Chooses which participants give up entries when one of them finds the pool full.
   */
  interface Evictor {

    /**
     * Frees space for {@code requester}, whose write for a key of {@code keyHash} failed; true if
     * anything was evicted.
     */
    boolean freeSpace(Collection<OffHeapPoolParticipant> participants, long size, OffHeapPoolParticipant requester, int keyHash);
  }
}
