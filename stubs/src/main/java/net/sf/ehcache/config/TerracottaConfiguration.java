/* Stand-in for the cache core's TerracottaConfiguration: the clustered part of one cache's configuration. */
package net.sf.ehcache.config;

/**
 * Marks a cache as clustered and holds its nonstop timeouts.
 */
public class TerracottaConfiguration {

  private boolean clustered = true;
  private NonstopConfiguration nonstopConfiguration = new NonstopConfiguration();

  public TerracottaConfiguration clustered(boolean clustered) {
    this.clustered = clustered;
    return this;
  }

  public TerracottaConfiguration nonstop(NonstopConfiguration nonstop) {
    this.nonstopConfiguration = nonstop;
    return this;
  }

  public boolean isClustered() {
    return clustered;
  }

  public NonstopConfiguration getNonstopConfiguration() {
    return nonstopConfiguration;
  }
}
