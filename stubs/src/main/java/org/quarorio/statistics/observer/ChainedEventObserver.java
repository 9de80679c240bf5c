/* Stand-in for the statistics library's ChainedEventObserver: receives timed events. */
package org.quarorio.statistics.observer;

/**
 * Receives events with their time in nanoseconds.
 */
public interface ChainedEventObserver {

  void event(long time);
}
