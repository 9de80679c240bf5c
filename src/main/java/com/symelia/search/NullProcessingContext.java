package com.symelia.search;

/**
 * A context for callers that need no word of applied changes.
 */
public class NullProcessingContext implements ProcessingContext {

  /**
   * Empty, so a caller with nothing to track can pass this context.
   */
  public void processed() {
    // nothing to tell
  }
}
