/* Stand-in for the cache core's MemorySizeParser: reads sizes like "256m" or "4g" into bytes. */
package net.sf.ehcache.util;

/**
 * Parses a number of bytes with an optional k, m, g or t unit (either case).
 */
public final class MemorySizeParser {

  private MemorySizeParser() {
  }

  public static long parse(String configuredMemorySize) throws IllegalArgumentException {
    if (configuredMemorySize == null || configuredMemorySize.trim().isEmpty()) {
      return 0;
    }
    String s = configuredMemorySize.trim();
    char unit = Character.toLowerCase(s.charAt(s.length() - 1));
    long multiplier;
    switch (unit) {
      case 'k':
        multiplier = 1L << 10;
        break;
      case 'm':
        multiplier = 1L << 20;
        break;
      case 'g':
        multiplier = 1L << 30;
        break;
      case 't':
        multiplier = 1L << 40;
        break;
      default:
        multiplier = 1L;
    }
    String digits = multiplier == 1L ? s : s.substring(0, s.length() - 1).trim();
    long value;
    try {
      value = Long.parseLong(digits);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("invalid format for memory size [" + configuredMemorySize + "]");
    }
    if (value < 0 || value > Long.MAX_VALUE / multiplier) {
      throw new IllegalArgumentException("memory size out of range [" + configuredMemorySize + "]");
    }
    return value * multiplier;
  }
}
