package com.symelia.search;

import java.util.List;

/**
 * A matched entry: its requested attributes (the key among them when asked for) and, when values
 * were asked for, the id of the value indexed with it.
 */
public class NonGroupedQueryResult implements IndexQueryResult {

  private final List<NVPair> attributes;
  /**
   * Null when values were not requested, even if the entry has one.
   */
  private final ValueID value;

  /**
   * Only the index builds results; the list is kept as given, not copied.
   */
  NonGroupedQueryResult(List<NVPair> attributes, ValueID value) {
    this.attributes = attributes;
    this.value = value;
  }

  public List<NVPair> getAttributes() {
    return attributes;
  }

  /** Null unless the search included values. */
  public ValueID getValue() {
    return value;
  }
}
