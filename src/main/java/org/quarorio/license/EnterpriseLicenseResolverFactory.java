package org.quarorio.license;

import java.util.Properties;

/**
 * Resolves the licence key into an {@link EnterpriseLicense}.
 */
public class EnterpriseLicenseResolverFactory extends AbstractLicenseResolverFactory {

  @Override
  protected License createLicense(Properties properties) {
    // Called once for each key file found, with the properties read from it.
    return new EnterpriseLicense(properties);
  }
}
