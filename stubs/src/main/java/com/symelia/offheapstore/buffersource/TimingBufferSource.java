/* Stand-in for the off-heap store library's TimingBufferSource: times allocations of a delegate. */
package com.symelia.offheapstore.buffersource;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times each allocation of its delegate: a slow one is logged as a warning, a critical one as an
 * error, and when asked to, a critical delay halts the JVM.
 */
public class TimingBufferSource implements BufferSource {

  private static final Logger LOGGER = LoggerFactory.getLogger(TimingBufferSource.class);

  private final BufferSource delegate;
  private final long slowDelayNanos;
  private final long criticalDelayNanos;
  private final boolean haltOnCritical;

  public TimingBufferSource(BufferSource delegate, long slowDelay, TimeUnit slowUnit, long criticalDelay, TimeUnit criticalUnit,
      boolean haltOnCritical) {
    this.delegate = delegate;
    this.slowDelayNanos = slowUnit.toNanos(slowDelay);
    this.criticalDelayNanos = criticalUnit.toNanos(criticalDelay);
    this.haltOnCritical = haltOnCritical;
  }

  @Override
  public ByteBuffer allocateBuffer(int size) {
    long start = System.nanoTime();
    ByteBuffer buffer = delegate.allocateBuffer(size);
    long took = System.nanoTime() - start;
    if (took > criticalDelayNanos) {
      LOGGER.error("Allocating {} bytes took {} ms: critical delay", size, TimeUnit.NANOSECONDS.toMillis(took));
      if (haltOnCritical) {
        Runtime.getRuntime().halt(1);
      }
    } else if (took > slowDelayNanos) {
      LOGGER.warn("Allocating {} bytes took {} ms: slow allocation", size, TimeUnit.NANOSECONDS.toMillis(took));
    }
    return buffer;
  }
}
