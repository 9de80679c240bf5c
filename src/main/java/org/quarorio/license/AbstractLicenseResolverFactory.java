package org.quarorio.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.quarorio.license.util.IOUtils;

/**
 * Finds the licence key: the file named by -Dcom.tc.productkey.path, else terracotta-license.key on
 * the class path, else terracotta-license.key in the install folder named by -Dtc.install-root. A
 * licence that is found is verified before it is returned.
 */
public abstract class AbstractLicenseResolverFactory {

  private static final String LICENSE_KEY_FILENAME = "terracotta-license.key";
  private static final String PRODUCTKEY_PATH_PROPERTY = "com.tc.productkey.path";
  private static final String INSTALL_ROOT_PROPERTY = "tc.install-root";

  /**
   * Set before verify, so it names the file even when that licence then fails verification.
   */
  private String licenseLocation;

  /**
   * @return the verified licence, or null when there is none in any of the places looked at
   */
  public License resolveLicense() {
    try {
      String path = System.getProperty(PRODUCTKEY_PATH_PROPERTY);
      if (path != null) {
        // An explicit path that is not a file fails at once rather than falling back to the other
        // places.
        if (!new File(path).isFile()) { throw new LicenseException("License key not found at " + path + " (from -D" + PRODUCTKEY_PATH_PROPERTY + ")"); }
        return load(path, new FileInputStream(path));
      }
      // The class path is searched only when the property is unset.
      InputStream resource = AbstractLicenseResolverFactory.class.getClassLoader().getResourceAsStream(LICENSE_KEY_FILENAME);
      if (resource != null) {
        return load("class path resource " + LICENSE_KEY_FILENAME, resource);
      }
      String installRoot = System.getProperty(INSTALL_ROOT_PROPERTY);
      // A missing install root or a missing file there both end the search with null.
      File installed = installRoot == null ? null : new File(installRoot, LICENSE_KEY_FILENAME);
      if (installed != null && installed.isFile()) {
        return load(installed.getPath(), new FileInputStream(installed));
      }
      return null;
    } catch (IOException e) {
      // I/O failures surface as LicenseException, the only exception callers need to handle.
      throw new LicenseException(e);
    }
  }

  public String getLicenseLocation() {
    return licenseLocation;
  }

  protected abstract License createLicense(Properties properties);

  private License load(String location, InputStream in) throws IOException {
    try {
      License license = createLicense(read(in));
      licenseLocation = location;
      license.verify();
      return license;
    } finally {
      // The stream is closed whether reading, creating or verifying fails.
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Reads "Key: Value" lines as the licence's toFile writes them; "#" lines are comments. Keys may
   * hold spaces, so java.util.Properties' own format does not fit.
   */
  private static Properties read(InputStream in) throws IOException {
    Properties properties = new Properties();
    // Read as UTF-8 whatever the platform default, so the same file gives the same properties
    // everywhere.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    for (String line; (line = reader.readLine()) != null;) {
      int colon = line.indexOf(':');
      // Splits at the first colon, so "A B: x:y" gives key "A B" and value "x:y". Lines with no
      // colon, or starting with one, are skipped.
      if (!line.trim().startsWith("#") && colon > 0) {
        properties.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
    }
    return properties;
  }
}
