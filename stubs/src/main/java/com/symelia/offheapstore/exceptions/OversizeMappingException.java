/* Stand-in for the off-heap store library's OversizeMappingException: a mapping that cannot be stored. */
package com.symelia.offheapstore.exceptions;

/**
 * Thrown when a mapping cannot be stored even after evicting what could be evicted.
 */
public class OversizeMappingException extends IllegalArgumentException {

  private static final long serialVersionUID = 1L;

  public OversizeMappingException(String message) {
    super(message);
  }
}
