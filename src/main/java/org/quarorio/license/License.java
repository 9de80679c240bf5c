/*
 * Read access to a license's fields and raw properties, plus writing it out and checking its
 * signature. AbstractLicense implements every method.
 */
package org.quarorio.license;

import java.util.Date;
import java.util.Properties;
import java.util.Set;

public interface License {

  String product();

  String edition();

  String type();

  String licensee();

  String number();

  Set<String> capabilities();

  Date expirationDate();

  boolean isExpired();

  String email();

  String signature();

  /**
   * In AbstractLicense, -1 means no client count is set.
   */
  int maxClientCount();

  String maxServerArrayOffheap();

  String maxEhcacheOffheap();

  String getProperty(String key);

  String getRequiredProperty(String key);

  Properties getProperties();

  void toFile(String file);

  boolean isCapabilityEnabled(String capability);

  String fullLicenseAsString();

  void verify();
}
