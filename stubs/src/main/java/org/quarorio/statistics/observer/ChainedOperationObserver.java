/* Stand-in for the statistics library's ChainedOperationObserver: a derived statistic fed by an operation statistic. */
package org.quarorio.statistics.observer;

/**
 * Receives an operation statistic's begins and ends, with their time in nanoseconds.
 *
 * @param <T> outcome type
 */
public interface ChainedOperationObserver<T extends Enum<T>> {

  void begin(long time);

  void end(long time, T result);
}
