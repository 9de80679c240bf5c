package net.sf.ehcache.terracotta.security;

import java.util.concurrent.atomic.AtomicReference;

import net.sf.ehcache.util.ClassLoaderUtil;

import org.quarorio.toolkit.SecretProvider;

/**
 * Every instance reads one process-wide delegate, so a later useAsDelegate call replaces it for
 * all instances.
 */
public class SingletonSecretProviderWrapper implements SecretProvider {

  private static final AtomicReference<SecretProvider> delegate = new AtomicReference<SecretProvider>();

  public static void useAsDelegate(String secretProviderClassname) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    delegate.set((SecretProvider) ClassLoaderUtil.loadClass(secretProviderClassname).newInstance());
    // The secret is fetched once here, which is why this wrapper's own fetchSecret does nothing.
    delegate.get().fetchSecret();
  }

  public void fetchSecret() {
    // no-op
  }

  public byte[] getSecret() {
    // Throws NullPointerException if useAsDelegate has not been called yet.
    return delegate.get().getSecret();
  }
}
