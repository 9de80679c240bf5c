/* Stand-in for the off-heap store library's PersistentConcurrentOffHeapClockCache: a striped map that survives restarts. */
package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;
import com.symelia.offheapstore.util.Factory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A striped clock cache whose segments are {@link PersistentReadWriteLockedOffHeapClockCache}s. {@link #persist} writes the segment
 * count then each segment; a map recovered from that output is built with
 * {@link #PersistentConcurrentOffHeapClockCache(ObjectInput, Factory)}, which reads the count, and
 * then filled by {@link #bootstrap}.
 */
public class PersistentConcurrentOffHeapClockCache<K, V> extends ConcurrentOffHeapClockCache<K, V> implements Persistent {

  public PersistentConcurrentOffHeapClockCache(Factory<? extends Segment<K, V>> segmentFactory, int concurrency) {
    super(segmentFactory, concurrency);
    checkPersistent();
  }

  public PersistentConcurrentOffHeapClockCache(ObjectInput input, Factory<? extends Segment<K, V>> segmentFactory) throws IOException {
    super(segmentFactory, input.readInt());
    checkPersistent();
  }

  private void checkPersistent() {
    for (Segment<K, V> s : getSegments()) {
      if (!(s instanceof PersistentReadWriteLockedOffHeapClockCache)) {
        throw new IllegalArgumentException("Segment " + s + " is not persistent");
      }
    }
  }

  @Override
  public void flush() throws IOException {
    for (Segment<K, V> s : getSegments()) {
      ((Persistent) s).flush();
    }
  }

  @Override
  public void close() throws IOException {
    for (Segment<K, V> s : getSegments()) {
      ((Persistent) s).close();
    }
  }

  @Override
  public void persist(ObjectOutput output) throws IOException {
    output.writeInt(getConcurrency());
    for (Segment<K, V> s : getSegments()) {
      ((Persistent) s).persist(output);
    }
  }

  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    for (Segment<K, V> s : getSegments()) {
      ((Persistent) s).bootstrap(input);
    }
    for (Segment<K, V> s : getSegments()) {
      ((PersistentReadWriteLockedOffHeapClockCache<K, V>) s).installRecovered();
    }
  }
}
