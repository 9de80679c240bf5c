/*
 * Counts every call to accept, null values included, as it folds no attribute; with no matches it
 * gives 0.
 */
package com.symelia.search.aggregator;

/**
 * Counts the matched entries, as an Integer.
 */
public class Count extends Aggregator {

  private int count;

  public Count() {
    super(null);
  }

  @Override
  public void accept(Object value) {
    count++;
  }

  @Override
  public Object getResult() {
    return count;
  }

  @Override
  public Aggregator newInstance() {
    return new Count();
  }
}
