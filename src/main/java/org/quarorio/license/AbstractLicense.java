/*
 * A license backed by a Properties map. Most accessors read a single key and trim its value, and
 * required keys throw LicenseException when missing or blank. Capabilities are parsed once, in the
 * constructor, so a later setProperty on "Capabilities" does not change capabilities(). verify()
 * checks the Signature value against the UTF-8 bytes of the properties minus IGNORED_KEYS.
 * fullLicenseAsString joins a fixed header, the subclass's toString and a Signature line.
 */
package org.quarorio.license;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.quarorio.license.util.IOUtils;
import org.quarorio.license.util.Utils;

public abstract class AbstractLicense implements License {

  protected final Properties properties;

  protected final Set<String> capabilities;

  public AbstractLicense(Properties properties) {
    this.properties = properties;
    // Splits on commas and any whitespace around them: "a , b,c" gives a, b, c. The TreeSet sorts
    // the entries and drops duplicates, and a missing Capabilities value makes construction throw.
    String[] tokens = getRequiredProperty("Capabilities").split("\\s*,\\s*");
    capabilities = new TreeSet<String>(Arrays.asList(tokens));
  }

  public String product() {
    return getRequiredProperty("Product");
  }

  public String edition() {
    return getRequiredProperty("Edition");
  }

  public String type() {
    return getRequiredProperty("License Type");
  }

  public String licensee() {
    return getRequiredProperty("Licensee");
  }

  public String number() {
    return getRequiredProperty("License Number");
  }

  public String email() {
    return getProperty("Email");
  }

  public Set<String> capabilities() {
    return capabilities;
  }

  public Date expirationDate() {
    String dateValue = properties.getProperty("Expiration Date");
    // With no expiration date the license never expires, and isExpired returns false.
    if (dateValue == null) { return null; }
    try {
      return LicenseConstants.dateFormatter().parse(dateValue);
    } catch (ParseException pe) {
      throw new LicenseException("Date format should be: " + "yyyy-MM-dd".toUpperCase() + ". Date value was " + dateValue);
    }
  }

  public boolean isExpired() {
    // Expired only once the current time is strictly after the parsed date; the property is parsed
    // twice here.
    return (expirationDate() != null) ? new Date().after(expirationDate()) : false;
  }

  public String signature() {
    return getRequiredProperty("Signature");
  }

  public int maxClientCount() {
    // terracotta.maxClientCount takes precedence over Max Client Count. With neither set, -1 is
    // returned, and a non-numeric value throws NumberFormatException.
    String maxCount = properties.getProperty("terracotta.maxClientCount");
    if (maxCount == null) {
      maxCount = properties.getProperty("Max Client Count");
    }
    return maxCount == null ? -1 : Integer.valueOf(maxCount).intValue();
  }

  public String maxServerArrayOffheap() {
    return getProperty("terracotta.serverArray.maxOffHeap");
  }

  public String maxEhcacheOffheap() {
    return getProperty("ehcache.maxOffHeap");
  }

  public String getRequiredProperty(String key) {
    String value = properties.getProperty(key);
    // Whitespace-only values count as missing, and the value returned is trimmed.
    if (value == null || value.trim().length() == 0) { throw new LicenseException("License key invalid. Required field '" + key
                                                                                  + "' is missing"); }
    return value.trim();
  }

  public String getProperty(String key) {
    String value = properties.getProperty(key);
    return (value != null) ? value.trim() : null;
  }

  public void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }

  public Properties getProperties() {
    return properties;
  }

  public boolean isCapabilityEnabled(String capability) {
    return capabilities.contains(capability);
  }

  public void toFile(String file) {

    PrintWriter writer = null;
    try {
        // Always writes UTF-8, whatever the platform default, and replaces any existing file.
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")));
        writer.println(fullLicenseAsString());
    } catch (IOException e) {
      throw new LicenseException(e);
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }

  public String fullLicenseAsString() {
    StringBuilder sb = new StringBuilder();
    sb.append("# This software license, granted by Example Licensor Corp. - a Sample Group business, is valid for and may only be used" + "\n");
    sb.append("# by the licensee of this product (\"Licensee\")." + "\n");
    sb.append("# Descriptor version: " + "3").append("\n");
    sb.append("# ------------------------------------------------------------------------------------" + "\n");
    sb.append(toString()).append("\n");
    sb.append("Signature: " + signature()).append("\n");
    return sb.toString();
  }

  public void verify() {
    try {
      // The bytes must be built exactly as LicenseBuilder.createLicense builds them for signing
      // (same ignored keys, UTF-8), or verification fails.
      new LicenseSigner().verify(Utils.toBytes(properties, LicenseConstants.IGNORED_KEYS, "UTF-8"), signature());
    } catch (UnsupportedEncodingException uee) {
      throw new LicenseException(uee);
    }
  }

}
