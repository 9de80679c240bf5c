/* Stand-in for the restart store's TransactionException: a transaction that could not commit. */
package com.symelia.frs;

/**
 * A transaction could not be committed to the log.
 */
public class TransactionException extends Exception {

  private static final long serialVersionUID = 1L;

  public TransactionException(String message) {
    super(message);
  }

  public TransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
