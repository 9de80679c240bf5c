/* Stand-in for the cache core's TerracottaClientConfiguration: where a manager's cluster is. */
package net.sf.ehcache.config;

/**
 * The cluster a manager connects to.
 */
public class TerracottaClientConfiguration {

  private String url;
  private boolean rejoin;
  private boolean wanEnabledTSA;

  public TerracottaClientConfiguration url(String url) {
    this.url = url;
    return this;
  }

  public TerracottaClientConfiguration rejoin(boolean rejoin) {
    this.rejoin = rejoin;
    return this;
  }

  public TerracottaClientConfiguration wanEnabledTSA(boolean wanEnabledTSA) {
    this.wanEnabledTSA = wanEnabledTSA;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public boolean isRejoin() {
    return rejoin;
  }

  public boolean isWanEnabledTSA() {
    return wanEnabledTSA;
  }
}
