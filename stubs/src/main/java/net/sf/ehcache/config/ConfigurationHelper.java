/* Stand-in for the cache core's ConfigurationHelper: resolves a search attribute's declared type. */
package net.sf.ehcache.config;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.CacheException;

/**
 * Configuration helpers.
 */
public final class ConfigurationHelper {

  private static final Map<String, Class<?>> SHORT_NAMES = new HashMap<String, Class<?>>();

  static {
    for (Class<?> c : new Class<?>[] {Boolean.class, Byte.class, Character.class, Double.class, Float.class,
        Integer.class, Long.class, Short.class, String.class, Date.class, java.sql.Date.class}) {
      SHORT_NAMES.put(c.getSimpleName(), c);
    }
    SHORT_NAMES.put("Date", Date.class);
    for (Class<?> c : new Class<?>[] {boolean.class, byte.class, char.class, double.class, float.class, int.class,
        long.class, short.class}) {
      SHORT_NAMES.put(c.getName(), c);
    }
  }

  private ConfigurationHelper() {
  }

  /**
   * The attribute's declared type (a simple name like "Integer", or a class name), or null when it
   * declares none.
   */
  public static Class<?> getSearchAttributeType(SearchAttribute sa, ClassLoader loader) {
    String type = sa.getTypeName();
    if (type == null) {
      return null;
    }
    Class<?> known = SHORT_NAMES.get(type);
    if (known != null) {
      return known;
    }
    try {
      return Class.forName(type, false, loader);
    } catch (ClassNotFoundException e) {
      throw new CacheException("Unknown type " + type + " for search attribute " + sa.getName(), e);
    }
  }
}
