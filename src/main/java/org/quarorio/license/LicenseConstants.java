package org.quarorio.license;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Set;

/**
 * Keys and formats shared by the licence builder and the licences it makes.
 */
public final class LicenseConstants {

  /**
   * Keys left out of the signed bytes and of the printed body: the signature cannot sign itself.
   */
  public static final Set<String> IGNORED_KEYS = Collections.singleton("Signature");

  private LicenseConstants() {
    //
  }

  /**
   * A new formatter on every call, as SimpleDateFormat is not thread safe. It is strict, so a
   * date such as 2020-13-45 is refused rather than rolled over.
   */
  public static DateFormat dateFormatter() {
    // Builder and licences share this pattern, so a date written by one parses in the other.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    format.setLenient(false);
    return format;
  }
}
