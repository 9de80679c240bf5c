/* Stand-in for the statistics library's OperationObserver: told when an operation begins and with what outcome it ends. */
package org.quarorio.statistics.observer;

/**
 * Observes operations.
 *
 * @param <T> outcome type
 */
public interface OperationObserver<T extends Enum<T>> {

  void begin();

  void end(T result);
}
