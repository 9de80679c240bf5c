/* Stand-in for the cluster toolkit's SecretProvider: the source of the secret a client shows the cluster. */
package org.quarorio.toolkit;

public interface SecretProvider {

  void fetchSecret();

  byte[] getSecret();
}
