/*
 * Collects license fields into one Properties map through chained setters. It then creates an
 * EnterpriseLicense that is either marked unsigned or signed with a private key. The memory-size
 * and string-date setters validate their input and throw before storing anything. Both create
 * methods stamp today's Date of Issue and then run every constraint from LicenseContraintsFactory;
 * createLicense also verifies the new signature. The same map is passed to the license, so later
 * builder calls also change a license already returned.
 */
package org.quarorio.license;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import org.quarorio.license.constraints.LicenseConstraint;
import org.quarorio.license.constraints.LicenseContraintsFactory;
import org.quarorio.license.util.MemorySizeParser;
import org.quarorio.license.util.Utils;

/**
 * Builds a License, signed or unsigned.
 */
public class LicenseBuilder {
  private final Properties    properties            = new Properties();
  /**
   * Read only by createLicense, so it must be set before that call.
   */
  private InputStream privateKeyInputStream;

  public LicenseBuilder setProduct(String product) {
    properties.setProperty("Product", product);
    return this;
  }

  public LicenseBuilder setEdition(String edition) {
    properties.setProperty("Edition", edition);
    return this;
  }

  public LicenseBuilder setLicenseType(String type) {
    properties.setProperty("License Type", type);
    return this;
  }

  public LicenseBuilder setLicenseNumber(String number) {
    properties.setProperty("License Number", number);
    return this;
  }

  public LicenseBuilder setLicensee(String licensee) {
    properties.setProperty("Licensee", licensee);
    return this;
  }

  public LicenseBuilder setEmail(String email) {
    properties.setProperty("Email", email);
    return this;
  }

  public LicenseBuilder setCapabilities(String commaSeparatedCabapilities) {
    properties.setProperty("Capabilities", commaSeparatedCabapilities);
    return this;
  }

  public LicenseBuilder setCapabilities(Collection<String> capabilities) {
    // Joined with ", " so that AbstractLicense's comma split recovers the same entries.
    properties.setProperty("Capabilities", Utils.join(capabilities, ", "));
    return this;
  }

  public LicenseBuilder setEhcacheMaxOffheap(String maxSize) {
    //parse for correctness
    MemorySizeParser.parse(maxSize);
    properties.setProperty("ehcache.maxOffHeap", maxSize);
    return this;
  }

  public LicenseBuilder setTerracottaServerArrayMaxOffheap(String maxSize) {
    //parse for correctness
    MemorySizeParser.parse(maxSize);

    properties.setProperty("terracotta.serverArray.maxOffHeap", maxSize);
    return this;
  }

  public LicenseBuilder setMaxClientCount(int maxClientCount) {
    properties.setProperty("Max Client Count", String.valueOf(maxClientCount));
    return this;
  }

  public LicenseBuilder setExpirationDate(String expirationDate) {
    try {
      // Parsed only to reject a bad format; the original string is stored unchanged.
      LicenseConstants.dateFormatter().parse(expirationDate);
    } catch (ParseException pe) {
      throw new LicenseException("Date format should be: " + "yyyy-MM-dd".toUpperCase());
    }
    properties.setProperty("Expiration Date", expirationDate);
    return this;
  }

  public LicenseBuilder setExpirationDate(Date expirationDate) {
    properties.setProperty("Expiration Date", LicenseConstants.dateFormatter().format(expirationDate));
    return this;
  }

  public LicenseBuilder setPrivateKeyInputStream(InputStream privateKey) {
    this.privateKeyInputStream = privateKey;
    return this;
  }

  public LicenseBuilder addProperty(String key, String value) {
    properties.setProperty(key, value);
    return this;
  }

  public LicenseBuilder addProperties(Properties newProperties) {
    // Can overwrite any field already set, including Signature; Date of Issue is set again at
    // creation anyway.
    properties.putAll(newProperties);
    return this;
  }

  public License createUnsignedLicense() {
    properties.setProperty("Date of Issue", LicenseConstants.dateFormatter().format(new Date()));
    // The placeholder lets getRequiredProperty("Signature") succeed; verify() is not called for
    // unsigned licenses.
    properties.setProperty("Signature", "unsigned");
    License license = new EnterpriseLicense(properties);
    validateConstraints(license);
    return license;
  }

  public License createLicense() {
    properties.setProperty("Date of Issue", LicenseConstants.dateFormatter().format(new Date()));
    try {
      // Date of Issue is set first so that it is covered by the signature, unless it is among
      // IGNORED_KEYS. The bytes use the same ignored keys and UTF-8 as AbstractLicense.verify.
      byte[] licenseBytes = Utils.toBytes(properties, LicenseConstants.IGNORED_KEYS, "UTF-8");
      String signature = new LicenseSigner().sign(licenseBytes, privateKeyInputStream);
      properties.setProperty("Signature", signature);
    } catch (UnsupportedEncodingException uee) {
      throw new LicenseException(uee);
    }
    License license = new EnterpriseLicense(properties);
    // Checks the new signature against the stored properties straight away, so a mismatch throws
    // before any license is returned.
    license.verify();
    validateConstraints(license);
    return license;
  }

  private void validateConstraints(final License license) {
    // Each constraint must pass; the first verify that throws stops creation.
    for (LicenseConstraint constraint : LicenseContraintsFactory.getAllContraints(license)) {
      constraint.verify();
    }
  }

}
