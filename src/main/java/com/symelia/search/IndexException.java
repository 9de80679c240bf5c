package com.symelia.search;

/**
 * A failure of the search index: its storage, an attribute of the wrong type, or a query it can
 * not run.
 */
public class IndexException extends Exception {

  private static final long serialVersionUID = 1L;

  public IndexException(String message) {
    super(message);
  }

  /**
   * Wraps the IOException or runtime failure underneath as the cause.
   */
  public IndexException(String message, Throwable cause) {
    super(message, cause);
  }
}
