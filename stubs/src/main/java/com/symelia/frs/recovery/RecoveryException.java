/* Stand-in for the restart store's RecoveryException: a log that cannot be replayed. */
package com.symelia.frs.recovery;

/**
 * The log could not be read back at startup.
 */
public class RecoveryException extends Exception {

  private static final long serialVersionUID = 1L;

  public RecoveryException(String message, Throwable cause) {
    super(message, cause);
  }
}
