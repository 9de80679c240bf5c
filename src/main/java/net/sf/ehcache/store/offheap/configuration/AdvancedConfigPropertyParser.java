package net.sf.ehcache.store.offheap.configuration;

import net.sf.ehcache.util.MemorySizeParser;

/**
 * Reads advanced off-heap settings from system properties. A cache's own
 * {@code net.sf.ehcache.offheap.<cacheName>.<property>} wins over the global
 * {@code net.sf.ehcache.offheap.config.<property>}, which wins over the default. Numbers may carry
 * a k, m or g unit.
 */
public final class AdvancedConfigPropertyParser {

  private static final String PREFIX = "net.sf.ehcache.offheap.";
  private static final String GLOBAL = "config";

  private AdvancedConfigPropertyParser() {
  }

  public static long getAdvancedLongConfigProperty(String property, String cacheName, long defaultValue) {
    String value = lookup(property, cacheName);
    // The default applies only when neither the per-cache nor the global property is set. A value
    // that is set but malformed goes to the parser and is never replaced by the default.
    return value == null ? defaultValue : MemorySizeParser.parse(value);
  }

  public static long getAdvancedLongConfigProperty(String property, long defaultValue) {
    return getAdvancedLongConfigProperty(property, null, defaultValue);
  }

  public static boolean getAdvancedBooleanConfigProperty(String property, String cacheName, boolean defaultValue) {
    String value = lookup(property, cacheName);
    // Boolean.parseBoolean gives false for anything other than "true" in any case, so a misspelt
    // value turns the setting off instead of falling back to the default.
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public static boolean getAdvancedBooleanConfigProperty(String property, boolean defaultValue) {
    return getAdvancedBooleanConfigProperty(property, null, defaultValue);
  }

  /**
   * An int setting; a value past the int range is refused.
   */
  public static int getAdvancedIntConfigProperty(String property, String cacheName, int defaultValue) {
    long value = getAdvancedLongConfigProperty(property, cacheName, defaultValue);
    // The int default is widened to long and read back. A value above Integer.MAX_VALUE is refused
    // here, not silently wrapped by the cast below.
    if (value > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Advanced off-heap property " + property + " is too large: " + value);
    }
    return (int) value;
  }

  private static String lookup(String property, String cacheName) {
    // With a null cacheName only the global property is consulted.
    String value = cacheName == null ? null : System.getProperty(PREFIX + cacheName + "." + property);
    return value == null ? System.getProperty(PREFIX + GLOBAL + "." + property) : value;
  }
}
