/*
 * Renders the license properties as "key: value" lines: the known keys come first in a fixed
 * order, then all other keys alphabetically, and IGNORED_KEYS are skipped. This text forms the
 * body of AbstractLicense.fullLicenseAsString.
 */
package org.quarorio.license;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class EnterpriseLicense extends AbstractLicense {
  /**
   * Platform line separator, so the rendered text differs between operating systems.
   */
  private static final String NEWLINE = System.getProperty("line.separator");

  private static final List<String> PRINT_ORDER = Arrays.asList("Date of Issue", "Expiration Date", "License Type",
                                                                "License Number", "Licensee", "Email", "Product", "Edition",
                                                                "Capabilities", "Max Client Count", "ehcache.maxOffHeap",
                                                                "terracotta.serverArray.maxOffHeap");

  public EnterpriseLicense(Properties properties) {
    super(properties);
  }

  /**
   * Print in order defined in {@link #PRINT_ORDER} followed by any other properties in alphabetical order.
   *
   * Does not print {@link LicenseConstants#IGNORED_KEYS}
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    // A sorted copy of the keys gives alphabetical order for the second pass; the raw cast is
    // needed because Properties keys are typed as Object.
    Set<String> keys = new TreeSet<String>((Set) properties.keySet());
    String value;
    for (String orderedKey : PRINT_ORDER) {
      value = properties.getProperty(orderedKey);
      if (value != null && !LicenseConstants.IGNORED_KEYS.contains(orderedKey)) {
        addLine(sb, orderedKey, value);
      }
    }

    for (String key : keys) {
      // Skips keys already printed in the first pass. For example, keys Zeta, Licensee and Alpha
      // print as Licensee, Alpha, Zeta.
      if (PRINT_ORDER.contains(key)) {
        continue;
      }
      value = properties.getProperty(key);
      if (!LicenseConstants.IGNORED_KEYS.contains(key)) {
        addLine(sb, key, value);
      }
    }

    return sb.toString();
  }

  private StringBuffer addLine(StringBuffer sb, String key, String value) {
    return sb.append(key).append(": ").append(value).append(NEWLINE);
  }
}
