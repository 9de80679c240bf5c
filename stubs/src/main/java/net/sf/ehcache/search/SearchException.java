/* Stand-in for the cache core's SearchException: a failed search or search setup. */
package net.sf.ehcache.search;

import net.sf.ehcache.CacheException;

/**
 * Thrown when a query cannot be built or run, or when search attributes are not valid.
 */
public class SearchException extends CacheException {

  private static final long serialVersionUID = 1L;

  public SearchException(String message) {
    super(message);
  }

  public SearchException(Throwable cause) {
    super(cause);
  }
}
