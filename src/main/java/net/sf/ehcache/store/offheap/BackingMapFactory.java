package net.sf.ehcache.store.offheap;

import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;

/**
 * Builds the backing map of a store once the store exists, so the map can report to it.
 *
 * @param <M> the map type
 * @param <S> the store type
 */
public interface BackingMapFactory<M, S> {

  /**
   * @param store the store the map will back
   * @param participant the store's pool participant
   */
  M create(S store, OffHeapPoolParticipant participant);
}
