/* Stand-in for the cache core's StatisticBuilder: builds operation observers that count outcomes. */
package net.sf.ehcache.statistics;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.quarorio.statistics.StatisticsManager;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * Builder of operation observers: operation(Outcome.class).of(context).named(name).tag(tags).build().
 */
public final class StatisticBuilder {

  private StatisticBuilder() {
  }

  public static <T extends Enum<T>> OperationStatisticBuilder<T> operation(Class<T> type) {
    return new OperationStatisticBuilder<T>(type);
  }

  /**
   * Collects the observer's type, context, name and tags.
   *
   * @param <T> outcome type
   */
  public static final class OperationStatisticBuilder<T extends Enum<T>> {
    private final Class<T> type;
    private final Set<String> tags = new HashSet<String>();
    private Object context;
    private String name;

    private OperationStatisticBuilder(Class<T> type) {
      this.type = type;
    }

    public OperationStatisticBuilder<T> of(Object context) {
      this.context = context;
      return this;
    }

    public OperationStatisticBuilder<T> named(String name) {
      this.name = name;
      return this;
    }

    public OperationStatisticBuilder<T> tag(String... tags) {
      this.tags.addAll(Arrays.asList(tags));
      return this;
    }

    public OperationObserver<T> build() {
      if (context == null || name == null) {
        throw new IllegalStateException("A statistic needs a context and a name");
      }
      return StatisticsManager.createOperationStatistic(context, name, tags, type);
    }
  }
}
