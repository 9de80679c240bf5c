/* Stand-in for the cluster toolkit's AggregateFunction: count, min, max, sum and average over matched entries. */
package org.quarorio.toolkit.search;

import java.util.List;
import java.util.Map;

import org.quarorio.toolkit.search.expression.Clause;

/**
 * An aggregate over the matched entries. Entries without the attribute are skipped; min, max, sum
 * and average of no values are null. Count is an Integer, sum a Long over whole numbers and a
 * Double otherwise, average a Double.
 */
public final class AggregateFunction {

  private enum Kind {
    COUNT, MIN, MAX, SUM, AVERAGE
  }

  private final Kind   kind;
  private final String attributeName;

  private AggregateFunction(Kind kind, String attributeName) {
    this.kind = kind;
    this.attributeName = attributeName;
  }

  public static AggregateFunction count() {
    return new AggregateFunction(Kind.COUNT, null);
  }

  public static AggregateFunction min(String attributeName) {
    return new AggregateFunction(Kind.MIN, attributeName);
  }

  public static AggregateFunction max(String attributeName) {
    return new AggregateFunction(Kind.MAX, attributeName);
  }

  public static AggregateFunction sum(String attributeName) {
    return new AggregateFunction(Kind.SUM, attributeName);
  }

  public static AggregateFunction average(String attributeName) {
    return new AggregateFunction(Kind.AVERAGE, attributeName);
  }

  Object aggregate(List<Map<String, Object>> matched) throws SearchException {
    if (kind == Kind.COUNT) { return matched.size(); }
    Object best = null;
    long longSum = 0;
    double doubleSum = 0;
    boolean whole = true;
    int n = 0;
    for (Map<String, Object> attrs : matched) {
      Object v = attrs.get(attributeName);
      if (v == null) {
        continue;
      }
      n++;
      if (kind == Kind.MIN || kind == Kind.MAX) {
        if (best == null || (kind == Kind.MIN ? Clause.compare(v, best) < 0 : Clause.compare(v, best) > 0)) {
          best = v;
        }
      } else if (v instanceof Number) {
        Number num = (Number) v;
        whole &= v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
        longSum += num.longValue();
        doubleSum += num.doubleValue();
      } else {
        throw new SearchException("Attribute [" + attributeName + "] is not numeric: " + v.getClass().getName());
      }
    }
    if (kind == Kind.MIN || kind == Kind.MAX || n == 0) { return best; }
    if (kind == Kind.AVERAGE) { return doubleSum / n; }
    return whole ? (Object) longSum : (Object) doubleSum;
  }
}
