package com.symelia.search;

/**
 * A named, typed attribute value as the index takes and returns it.
 */
public interface NVPair {

  String getName();

  /** The value with its own Java type (e.g. an Integer for an INT pair). */
  Object getObjectValue();

  /**
   * Tells which Java class getObjectValue gives back for this pair.
   */
  ValueType getType();
}
