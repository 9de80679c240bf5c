/*
 * Checks that a secret provider delegate can be installed by class name and that new wrapper
 * instances then return that delegate's secret. It also checks that a name that fails to load is
 * refused with an IllegalArgumentException that names the class and wraps the
 * ClassNotFoundException, and that the delegate set earlier keeps serving secrets afterwards.
 */
package net.sf.ehcache.terracotta.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.quarorio.toolkit.SecretProvider;

public class SingletonSecretProviderWrapperTest {

  public static class FixedSecretProvider implements SecretProvider {
    /**
     * Stays null until fetchSecret runs, so the equality checks below only pass if the secret was
     * fetched before it was read.
     */
    private byte[] secret;

    public void fetchSecret() {
      secret = "s3cret".getBytes();
    }

    public byte[] getSecret() {
      return secret;
    }
  }

  @Test
  public void secretComesFromTheDelegateAndBadNamesAreRefused() {
    SingletonSecretProviderWrapper.useAsDelegate(FixedSecretProvider.class.getName());
    assertArrayEquals("s3cret".getBytes(), new SingletonSecretProviderWrapper().getSecret());

    try {
      SingletonSecretProviderWrapper.useAsDelegate("com.example.NoSuchProvider");
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("com.example.NoSuchProvider"));
      assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
    // the earlier delegate stays in place
    assertArrayEquals("s3cret".getBytes(), new SingletonSecretProviderWrapper().getSecret());
  }
}
