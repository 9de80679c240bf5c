/*
 * Makes a secret provider chosen by class name usable through a no-argument wrapper. useAsDelegate
 * loads and instantiates the named class, stores it in one static slot shared by every wrapper
 * instance, and asks it to fetch its secret. Wrapper instances then pass getSecret through to it,
 * so useAsDelegate must run first.
 */
package net.sf.ehcache.terracotta.security;

import java.util.concurrent.atomic.AtomicReference;

import org.quarorio.toolkit.SecretProvider;

public class SingletonSecretProviderWrapper implements SecretProvider {
  /**
   * Static, so a later useAsDelegate call replaces the provider for all existing wrappers.
   */
  private static final AtomicReference<SecretProvider> delegate = new AtomicReference<SecretProvider>();

  public static void useAsDelegate(String secretProviderClassname) {
    Class c = null;
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // A null context loader, or a class it cannot find, leaves c null so the fallback below is
    // tried.
    if (loader != null) {
      try {
        c = loader.loadClass(secretProviderClassname);
      } catch (final ClassNotFoundException cnfe) {
        // fall back to this class's own class loader below
      }
    }

    try {
      if (c == null) {
        c = SingletonSecretProviderWrapper.class.getClassLoader().loadClass(secretProviderClassname);
      }
      // The class needs an accessible no-argument constructor. A class that is not a
      // SecretProvider fails the cast and is wrapped below like any other failure.
      delegate.set((SecretProvider)c.newInstance());
    } catch (final Exception e) {
      throw new IllegalArgumentException(String.format(
          "SecretProvider initialization problem: Check the value of property \"%s\" (currently set to \"%s\"), the class it matches or your classpath",
          "com.quarorio.express.SecretProvider", secretProviderClassname),
          e);
    }

    // Runs outside the try, so exceptions from fetching the secret propagate unwrapped.
    delegate.get().fetchSecret();
  }

  public void fetchSecret() {
    // only real provider can fetch the secret from a location
  }

  public byte[] getSecret() {
    return delegate.get().getSecret();
  }
}
