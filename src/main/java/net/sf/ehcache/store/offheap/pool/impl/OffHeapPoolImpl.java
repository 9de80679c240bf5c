package net.sf.ehcache.store.offheap.pool.impl;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.store.offheap.OffHeapStoreFactory;
import net.sf.ehcache.store.offheap.configuration.OffHeapConfiguration;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;

/**
 * A pool whose pages come from one upfront page source bounded by the configuration's maximum
 * size. Its evictor asks the participants with the lowest hit rate first (the requester last among
 * equals) to give up one entry, the requester sparing the segment of the failing key; when none
 * can, the requester evicts from any of its segments.
 */
public class OffHeapPoolImpl implements OffHeapPool {

  private final OffHeapConfiguration configuration;
  private final PageSource pageSource;
  /**
   * Iteration works on a snapshot, so the evictor and isAlone can loop while participants register
   * or unregister.
   */
  private final List<OffHeapPoolParticipant> participants = new CopyOnWriteArrayList<OffHeapPoolParticipant>();
  private final Evictor evictor = (candidates, size, requester, keyHash) -> {
    // Rates are read once, so the order stays consistent while the participants keep serving.
    Map<OffHeapPoolParticipant, Float> rates = new IdentityHashMap<OffHeapPoolParticipant, Float>();
    for (OffHeapPoolParticipant p : candidates) {
      rates.put(p, p.getApproximateHitRate());
    }
    List<OffHeapPoolParticipant> ordered = new ArrayList<OffHeapPoolParticipant>(rates.keySet());
    // Ordering is by ascending hit rate, and false sorts before true, so the requester comes last
    // among equal rates. For example, A at 0.2, the requester at 0.2 and B at 0.5 are asked in
    // that order: A, requester, B.
    ordered.sort(Comparator.comparing((OffHeapPoolParticipant p) -> rates.get(p)).thenComparing(p -> p == requester));
    for (OffHeapPoolParticipant p : ordered) {
      // Only the requester spares the segment of the failing key. The loop stops at the first
      // participant that reports an eviction.
      if (p == requester ? p.evict(1, size, keyHash) : p.evict(1, size)) {
        return true;
      }
    }
    // This last resort spares no segment, so it may take from the very segment whose write failed.
    // A requester missing from the candidates is asked only here.
    return requester.evict(1, size);
  };

  public OffHeapPoolImpl(OffHeapConfiguration configuration) {
    this.configuration = configuration;
    // The configuration's maximum size bounds all pages, and chunks are sized between its maximum
    // and minimum chunk size.
    this.pageSource = new UpfrontAllocatingPageSource(OffHeapStoreFactory.getBufferSource(), configuration.getMaximumSize(),
        configuration.getMaximumChunkSize(), configuration.getMinimumChunkSize());
  }

  public PageSource getPageSource() {
    return pageSource;
  }

  public OffHeapConfiguration getPoolConfiguration() {
    return configuration;
  }

  public void registerParticipant(OffHeapPoolParticipant participant) {
    participants.add(participant);
  }

  public void unregisterParticipant(OffHeapPoolParticipant participant) {
    // List.remove drops only the first equal entry, so a participant registered twice stays
    // registered once.
    participants.remove(participant);
  }

  public Collection<OffHeapPoolParticipant> getPoolAccessors() {
    // The view is read-only but live: later registrations show up in it.
    return Collections.unmodifiableList(participants);
  }

  public Evictor getEvictor() {
    return evictor;
  }
}
