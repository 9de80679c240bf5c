/* Stand-in for the statistics library's OperationResultFilter: passes the ends with chosen outcomes on as events. */
package org.quarorio.statistics.derived;

import java.util.EnumSet;
import java.util.Set;

import org.quarorio.statistics.observer.ChainedEventObserver;
import org.quarorio.statistics.observer.ChainedOperationObserver;

/**
 * Turns each end with one of the chosen outcomes into an event for the downstream observers.
 *
 * @param <T> outcome type
 */
public class OperationResultFilter<T extends Enum<T>> implements ChainedOperationObserver<T> {

  private final Set<T> targets;
  private final ChainedEventObserver[] downstream;

  public OperationResultFilter(Set<T> targets, ChainedEventObserver... downstream) {
    this.targets = EnumSet.copyOf(targets);
    this.downstream = downstream.clone();
  }

  @Override
  public void begin(long time) {
    // only ends count
  }

  @Override
  public void end(long time, T result) {
    if (targets.contains(result)) {
      for (ChainedEventObserver o : downstream) {
        o.event(time);
      }
    }
  }
}
