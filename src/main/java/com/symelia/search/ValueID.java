package com.symelia.search;

/**
 * The id of the value indexed with a key, so a later reader can tell whether the value is still
 * the one that was matched.
 */
public final class ValueID {

  private final long id;

  public ValueID(long id) {
    this.id = id;
  }

  /**
   * Compare ids by this long; the class does not override equals.
   */
  public long toLong() {
    return id;
  }
}
