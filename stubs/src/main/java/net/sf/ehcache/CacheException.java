/* Stand-in for the cache core's CacheException: the unchecked failure of a cache operation. */
package net.sf.ehcache;

/**
 * Unchecked failure of a cache operation.
 */
public class CacheException extends RuntimeException {

  public CacheException(String message) {
    super(message);
  }

  public CacheException(String message, Throwable cause) {
    super(message, cause);
  }

  public CacheException(Throwable cause) {
    super(cause);
  }
}
