/*
 * Turns a size string into bytes by stripping one optional unit letter and shifting the number
 * left ten bits per unit step.
 */
package org.quarorio.license.util;

/**
 * Parses memory sizes such as "512", "100k", "256m", "4g" or "1t" (suffix in either case) into bytes.
 */
public final class MemorySizeParser {

  private static final String UNITS = "kmgt";

  private MemorySizeParser() {
    //
  }

  public static long parse(String size) {
    if (size == null || size.trim().length() == 0) { throw new IllegalArgumentException("Memory size is not set"); }
    String value = size.trim().toLowerCase();
    // Plain digits give indexOf -1, so unit 0 means bytes; k, m, g and t give 1 to 4, so "256m"
    // becomes 256 << 20 = 268435456.
    int unit = UNITS.indexOf(value.charAt(value.length() - 1)) + 1;
    if (unit > 0) {
      value = value.substring(0, value.length() - 1);
    }
    try {
      long bytes = Long.parseLong(value);
      if (bytes < 0) { throw new IllegalArgumentException("Negative memory size: " + size); }
      return bytes << (10 * unit);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid memory size: " + size);
    }
  }
}
