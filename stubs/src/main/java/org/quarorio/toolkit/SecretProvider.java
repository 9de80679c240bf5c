/* Stand-in for the cluster toolkit's SecretProvider: the source of the secret a client presents to the cluster. */
package org.quarorio.toolkit;

/**
 * Supplies the secret a client uses to reach a secured cluster.
 */
public interface SecretProvider {

  /**
   * Reads the secret from wherever the provider keeps it.
   */
  void fetchSecret();

  byte[] getSecret();
}
