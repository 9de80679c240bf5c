/* Stand-in for the statistics library's EventRateSimpleMovingAverage: the rate of events over the last complete window. */
package org.quarorio.statistics.derived;

import java.util.concurrent.TimeUnit;

import org.quarorio.statistics.observer.ChainedEventObserver;

/**
 * Counts events in consecutive windows of the given length; the rate is the count of the last
 * complete window per window length (0 when no window has completed since the last event).
 */
public class EventRateSimpleMovingAverage implements ChainedEventObserver {

  private final long windowNanos;
  private long windowStart = System.nanoTime();
  private long count;
  private long lastCount;

  public EventRateSimpleMovingAverage(long time, TimeUnit unit) {
    this.windowNanos = unit.toNanos(time);
  }

  @Override
  public synchronized void event(long time) {
    roll(time);
    count++;
  }

  /**
   * Events per the given unit.
   */
  public synchronized Double rate(TimeUnit unit) {
    roll(System.nanoTime());
    return (double) lastCount * unit.toNanos(1) / windowNanos;
  }

  private void roll(long now) {
    long elapsed = now - windowStart;
    if (elapsed >= windowNanos) {
      lastCount = elapsed < 2 * windowNanos ? count : 0;
      count = 0;
      windowStart = now - (elapsed % windowNanos);
    }
  }
}
