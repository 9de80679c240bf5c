/* Stand-in for the cache core's NonstopConfiguration: timeouts of a clustered cache. */
package net.sf.ehcache.config;

/**
 * Timeouts of a clustered cache.
 */
public class NonstopConfiguration {

  private long timeoutMillis = 30000;
  private long searchTimeoutMillis = 30000;

  public NonstopConfiguration timeoutMillis(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
    return this;
  }

  public NonstopConfiguration searchTimeoutMillis(long searchTimeoutMillis) {
    this.searchTimeoutMillis = searchTimeoutMillis;
    return this;
  }

  public long getTimeoutMillis() {
    return timeoutMillis;
  }

  public long getSearchTimeoutMillis() {
    return searchTimeoutMillis;
  }
}
