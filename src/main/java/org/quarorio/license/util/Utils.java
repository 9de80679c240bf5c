package org.quarorio.license.util;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public final class Utils {

  private Utils() {
    //
  }

  /**
   * Gives "" for an empty collection. ["a","b"] with "," gives "a,b".
   */
  public static String join(Collection<String> values, String separator) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<String> it = values.iterator(); it.hasNext();) {
      sb.append(it.next());
      if (it.hasNext()) {
        sb.append(separator);
      }
    }
    return sb.toString();
  }

  /**
   * The properties as "key=value" lines in key order, leaving out the ignored keys, so the same
   * licence always gives the same bytes.
   */
  public static byte[] toBytes(Properties properties, Collection<String> ignoredKeys, String encoding)
      throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    // Sorting the keys makes the bytes independent of Properties' hash order. stringPropertyNames
    // also includes defaults.
    for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
      if (!ignoredKeys.contains(key)) {
        sb.append(key).append('=').append(properties.getProperty(key)).append('\n');
      }
    }
    // Signing and verifying must use the same encoding, or the bytes differ.
    return sb.toString().getBytes(encoding);
  }
}
