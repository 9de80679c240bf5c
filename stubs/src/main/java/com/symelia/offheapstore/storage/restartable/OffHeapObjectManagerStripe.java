/* Stand-in for the off-heap store library's restartable object over an off-heap map. */
package com.symelia.offheapstore.storage.restartable;

import com.symelia.frs.object.RestartableObject;
import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;

import java.nio.ByteBuffer;

/**
 * The restartable object for one off-heap map whose segments use {@link RestartableStorageEngine}s
 * logging under {@code id}: replayed entries go back into the map's segments as binary mappings.
 */
public class OffHeapObjectManagerStripe<I> implements RestartableObject<I, ByteBuffer, ByteBuffer> {

  private final I id;
  private final ConcurrentOffHeapClockCache<?, ?> map;

  public OffHeapObjectManagerStripe(I id, ConcurrentOffHeapClockCache<?, ?> map) {
    this.id = id;
    this.map = map;
  }

  @Override
  public I getId() {
    return id;
  }

  @Override
  public void replayPut(ByteBuffer key, ByteBuffer value) {
    map.installBinaryMapping(RestartableStorageEngine.hashOf(key), RestartableStorageEngine.binaryKeyOf(key), value,
        LinkedNodePortability.metadataOf(value));
  }
}
