package com.symelia.search.aggregator;

/**
 * Sums a numeric attribute: a Long while every value is integral, a Double once a float or double
 * was seen.
 */
public class Sum extends Aggregator {

  private long longSum;
  private double doubleSum;
  private boolean floating;
  private boolean seen;

  public Sum(String attributeName) {
    super(attributeName);
  }

  @Override
  public void accept(Object value) {
    if (value == null) {
      return;
    }
    Number n = number(getAttributeName(), value);
    seen = true;
    // Other Number types, such as BigDecimal, take the long path and lose their fraction.
    if (n instanceof Float || n instanceof Double) {
      floating = true;
      doubleSum += n.doubleValue();
    } else {
      // Overflow wraps silently.
      longSum += n.longValue();
    }
  }

  @Override
  public Object getResult() {
    if (!seen) {
      return null;
    }
    // E.g. 3 and 1.5 give the Double 4.5; 3 and 2 give the Long 5; null when every value was null.
    return floating ? (Object) (doubleSum + longSum) : (Object) longSum;
  }

  @Override
  public Aggregator newInstance() {
    return new Sum(getAttributeName());
  }
}
