/* Stand-in for the cache core's PinningConfiguration: where a cache's entries are pinned. */
package net.sf.ehcache.config;

/**
 * Pinning of a cache's entries.
 */
public class PinningConfiguration {

  /**
   * Where entries are pinned.
   */
  public enum Store {
    LOCALMEMORY, INCACHE
  }

  private Store store;

  public PinningConfiguration store(String store) {
    this.store = Store.valueOf(store.toUpperCase());
    return this;
  }

  public Store getStore() {
    return store;
  }
}
