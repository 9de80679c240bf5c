/* Stand-in for the statistics library's OperationStatistic: counts an operation's outcomes and feeds derived statistics. */
package org.quarorio.statistics;

import org.quarorio.statistics.observer.ChainedOperationObserver;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * An observed operation: outcome counts plus derived statistics fed on each begin and end.
 *
 * @param <T> outcome type
 */
public interface OperationStatistic<T extends Enum<T>> extends OperationObserver<T> {

  Class<T> type();

  long count(T result);

  void addDerivedStatistic(ChainedOperationObserver<? super T> derived);

  void removeDerivedStatistic(ChainedOperationObserver<? super T> derived);
}
