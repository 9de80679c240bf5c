/* Stand-in for the restart store's RestartStoreException: a store that cannot be made. */
package com.symelia.frs;

/**
 * A restart store could not be created.
 */
public class RestartStoreException extends Exception {

  private static final long serialVersionUID = 1L;

  public RestartStoreException(String message) {
    super(message);
  }
}
