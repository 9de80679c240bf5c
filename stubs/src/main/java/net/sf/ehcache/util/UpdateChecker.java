/* Stand-in for the cache core's UpdateChecker: builds the update-check parameters; it contacts no server. */
package net.sf.ehcache.util;

import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the parameters an update check would send and logs them.
 */
public class UpdateChecker extends TimerTask {

  private static final Logger LOG = LoggerFactory.getLogger(UpdateChecker.class);

  private final Map<String, String> params = new LinkedHashMap<String, String>();

  @Override
  public void run() {
    checkForUpdate();
  }

  /**
   * Builds the parameters and logs them.
   */
  public void checkForUpdate() {
    // Only logs here; Ehcache's UpdateChecker sends these parameters to its update service and
    // logs any newer version it reports.
    LOG.debug("Update check parameters: {}", buildParamsString());
  }

  /**
   * The URL query string of the current parameters.
   */
  public String buildParamsString() {
    updateParams();
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : params.entrySet()) {
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(e.getKey()).append('=').append(e.getValue());
    }
    return sb.toString();
  }

  /**
   * The base parameters: product version, JVM, platform and uptime.
   */
  protected void updateParams() {
    putUrlSafe("tc-version", new ProductInfo().getVersion());
    putUrlSafe("jvm-name", System.getProperty("java.vm.name"));
    putUrlSafe("jvm-version", System.getProperty("java.version"));
    putUrlSafe("platform", System.getProperty("os.arch"));
    putUrlSafe("os-name", System.getProperty("os.name"));
    putUrlSafe("uptime-secs", Long.toString(ManagementFactory.getRuntimeMXBean().getUptime() / 1000));
  }

  /**
   * Stores the value URL-encoded; a null value is stored as "Unknown".
   */
  protected void putUrlSafe(String key, String value) {
    try {
      params.put(key, URLEncoder.encode(value == null ? "Unknown" : value, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }
}
