/* Stand-in for the cache core's TerracottaClientConfiguration: where a manager's cluster is. */
package net.sf.ehcache.config;

/**
 * The cluster a manager connects to.
 */
public class TerracottaClientConfiguration {

  private String url;
  private boolean wanEnabledTSA;

  public TerracottaClientConfiguration url(String url) {
    this.url = url;
    return this;
  }

  public TerracottaClientConfiguration wanEnabledTSA(boolean wanEnabledTSA) {
    this.wanEnabledTSA = wanEnabledTSA;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public boolean isWanEnabledTSA() {
    return wanEnabledTSA;
  }
}
