/* Stand-in for the cache core's TimeUtil: converts between milliseconds and whole seconds. */
package net.sf.ehcache.util;

/**
 * Time conversions.
 */
public final class TimeUtil {

  private TimeUtil() {
  }

  /**
   * Whole seconds, rounded down; values past the int range are capped.
   */
  public static int toSecs(long timeInMillis) {
    // This stub rounds down, while Ehcache's TimeUtil rounds up to the next whole second.
    long secs = timeInMillis / 1000;
    return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, secs));
  }

  public static long toMillis(int timeInSecs) {
    return timeInSecs * 1000L;
  }
}
