package com.symelia.search.aggregator;

/**
 * The least value of an attribute, with the attribute's own type.
 */
public class Min extends Aggregator {

  private Comparable<Object> best;

  public Min(String attributeName) {
    super(attributeName);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void accept(Object value) {
    // Nulls are skipped; all values must be comparable with each other or compareTo throws
    // ClassCastException.
    if (value != null && (best == null || wins(best.compareTo(value)))) {
      best = (Comparable<Object>) value;
    }
  }

  /** Whether a value comparing to the current best with the given result replaces it. */
  boolean wins(int bestComparedToValue) {
    // Strictly less only, so ties keep the first value seen.
    return bestComparedToValue > 0;
  }

  @Override
  public Object getResult() {
    return best;
  }

  @Override
  public Aggregator newInstance() {
    return new Min(getAttributeName());
  }
}
