/* Stand-in for the statistics library's StatisticsManager: makes operation statistics and finds the statistic behind an observer. */
package org.quarorio.statistics;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quarorio.statistics.observer.ChainedOperationObserver;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * Operation statistics.
 */
public final class StatisticsManager {

  private StatisticsManager() {
  }

  public static <T extends Enum<T>> OperationStatistic<T> createOperationStatistic(Object context, String name, Set<String> tags,
                                                                                 Class<T> type) {
    // The type argument is ignored and the statistic is not attached to the context, unlike the
    // statistics library, which adds it to the context tree as a child of the context and counts
    // ends per outcome.
    return new GeneralOperationStatistic<T>(context, name, tags);
  }

  /**
   * The statistic an observer built by this library reports to.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Enum<T>> OperationStatistic<T> getOperationStatisticFor(OperationObserver<T> observer) {
    if (observer instanceof OperationStatistic) {
      return (OperationStatistic<T>) observer;
    }
    throw new IllegalArgumentException("Not an operation statistic: " + observer);
  }

  /**
   * Passes begins and ends, timed with System.nanoTime, to derived statistics.
   */
  private static final class GeneralOperationStatistic<T extends Enum<T>> implements OperationStatistic<T> {
    private final Object context;
    private final String name;
    private final Set<String> tags;
    private final CopyOnWriteArrayList<ChainedOperationObserver<? super T>> derived =
        new CopyOnWriteArrayList<ChainedOperationObserver<? super T>>();

    GeneralOperationStatistic(Object context, String name, Set<String> tags) {
      this.context = context;
      this.name = name;
      this.tags = Collections.unmodifiableSet(tags);
    }

    @Override
    public void addDerivedStatistic(ChainedOperationObserver<? super T> observer) {
      derived.add(observer);
    }

    @Override
    public void begin() {
      if (!derived.isEmpty()) {
        long time = System.nanoTime();
        for (ChainedOperationObserver<? super T> d : derived) {
          d.begin(time);
        }
      }
    }

    @Override
    public void end(T result) {
      if (!derived.isEmpty()) {
        long time = System.nanoTime();
        for (ChainedOperationObserver<? super T> d : derived) {
          d.end(time, result);
        }
      }
    }

    @Override
    public String toString() {
      return name + tags + " of " + context.getClass().getSimpleName();
    }
  }
}
