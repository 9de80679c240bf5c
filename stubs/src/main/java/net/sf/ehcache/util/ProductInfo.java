/* Stand-in for the cache core's ProductInfo: the name and version of the running core. */
package net.sf.ehcache.util;

/**
 * Name and version; the version comes from the jar manifest when there is one.
 */
public class ProductInfo {

  private final String name = "cache-core";
  private final String version;

  public ProductInfo() {
    String v = ProductInfo.class.getPackage() == null ? null : ProductInfo.class.getPackage().getImplementationVersion();
    this.version = v == null ? "0.0.0-stand-in" : v;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }
}
