/*
 * Keeps a running double sum and a count of non-null values, so entries lacking the attribute do
 * not lower the mean.
 */
package com.symelia.search.aggregator;

/**
 * Averages a numeric attribute, as a Double.
 */
public class Average extends Aggregator {

  private double sum;
  private long count;

  public Average(String attributeName) {
    super(attributeName);
  }

  @Override
  public void accept(Object value) {
    if (value == null) {
      return;
    }
    sum += number(getAttributeName(), value).doubleValue();
    count++;
  }

  @Override
  public Object getResult() {
    // Values 1, 2 and 4 give 7.0 / 3, about 2.33; with no values seen the result is null.
    return count == 0 ? null : sum / count;
  }

  @Override
  public Aggregator newInstance() {
    return new Average(getAttributeName());
  }
}
