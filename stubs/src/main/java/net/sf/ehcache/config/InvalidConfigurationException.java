/* Stand-in for the cache core's InvalidConfigurationException: a configuration that cannot be used. */
package net.sf.ehcache.config;

import net.sf.ehcache.CacheException;

/**
 * Thrown for a configuration that cannot be used.
 */
public class InvalidConfigurationException extends CacheException {

  public InvalidConfigurationException(String message) {
    super(message);
  }
}
