/* Stand-in for the cluster toolkit's search SearchException: a query could not be answered. */
package org.quarorio.toolkit.search;

/**
 * Thrown when a query fails: values that can't be compared or summed, or the search timeout.
 */
public class SearchException extends Exception {

  public SearchException(String message) {
    super(message);
  }

  public SearchException(String message, Throwable cause) {
    super(message, cause);
  }
}
