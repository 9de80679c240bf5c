package com.symelia.search.aggregator;

/**
 * The greatest value of an attribute, with the attribute's own type.
 */
public class Max extends Min {

  public Max(String attributeName) {
    super(attributeName);
  }

  @Override
  boolean wins(int bestComparedToValue) {
    // Only a strictly greater value replaces the best, so ties keep the first seen.
    return bestComparedToValue < 0;
  }

  @Override
  public Aggregator newInstance() {
    return new Max(getAttributeName());
  }
}
