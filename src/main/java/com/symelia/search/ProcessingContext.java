package com.symelia.search;

/**
 * Told when the index has applied a change handed to it.
 */
public interface ProcessingContext {

  /**
   * Called after, not before, the index has applied the change.
   */
  void processed();
}
