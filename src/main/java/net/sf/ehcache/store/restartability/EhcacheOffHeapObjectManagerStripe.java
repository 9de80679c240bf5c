package net.sf.ehcache.store.restartability;

import com.symelia.offheapstore.storage.restartable.OffHeapObjectManagerStripe;

import java.nio.ByteBuffer;

import net.sf.ehcache.Status;
import net.sf.ehcache.store.offheap.EhcacheConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.OffHeapStore;

/**
 * The restartable object of one restartable off-heap store: replayed entries go back into the
 * store's map, unless the store has been disposed since it registered.
 */
public class EhcacheOffHeapObjectManagerStripe extends OffHeapObjectManagerStripe<ByteBuffer> {

  /**
   * The owner is kept only so each replayed put can read its current status.
   */
  private final OffHeapStore owner;

  public EhcacheOffHeapObjectManagerStripe(ByteBuffer identifier, OffHeapStore owner, EhcacheConcurrentOffHeapClockCache map) {
    super(identifier, map);
    this.owner = owner;
  }

  @Override
  public void replayPut(ByteBuffer key, ByteBuffer value) {
    // Status is read for every entry, so a store shut down partway through recovery takes no
    // entries from then on.
    if (owner.getStatus() != Status.STATUS_SHUTDOWN) {
      super.replayPut(key, value);
    }
  }
}
