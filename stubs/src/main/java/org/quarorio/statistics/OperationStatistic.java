/* Stand-in for the statistics library's OperationStatistic: feeds an operation's begins and ends to derived statistics. */
package org.quarorio.statistics;

import org.quarorio.statistics.observer.ChainedOperationObserver;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * An observed operation: derived statistics are fed on each begin and end.
 *
 * @param <T> outcome type
 */
public interface OperationStatistic<T extends Enum<T>> extends OperationObserver<T> {

  void addDerivedStatistic(ChainedOperationObserver<? super T> derived);
}
