package com.symelia.search.aggregator;

/**
 * Folds the values of one attribute over the entries a search matched. A search starts from the
 * aggregators its builder made and runs a fresh copy ({@link #newInstance}) over all matches and one
 * per group.
 */
public abstract class Aggregator {

  /**
   * Null for Count.
   */
  private final String attributeName;

  protected Aggregator(String attributeName) {
    this.attributeName = attributeName;
  }

  /** The attribute folded, or null for one that counts entries. */
  public String getAttributeName() {
    return attributeName;
  }

  /**
   * Takes one matched entry's value of the attribute: null when the entry lacks it.
   *
   * @throws IllegalArgumentException for a value this aggregator can not fold
   */
  public abstract void accept(Object value);

  /** The folded result; null when no entry had the attribute (a count gives 0). */
  public abstract Object getResult();

  /** An aggregator of the same kind and attribute that has seen nothing yet. */
  public abstract Aggregator newInstance();

  /**
   * Call only with a non-null value, as Average and Sum do; null would fail while building the
   * message.
   */
  static Number number(String attributeName, Object value) {
    if (value instanceof Number) {
      return (Number) value;
    }
    throw new IllegalArgumentException("Attribute " + attributeName + " is not numeric: " + value.getClass().getName());
  }
}
