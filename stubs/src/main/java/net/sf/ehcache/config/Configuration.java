/* Stand-in for the cache core's Configuration: a manager's name, disk path, off-heap size, cluster and caches. */
package net.sf.ehcache.config;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.ehcache.util.MemorySizeParser;

/**
 * The configuration of one cache manager.
 */
public class Configuration {

  private String name;
  private String diskStorePath;
  private long maxBytesLocalOffHeap;
  private TerracottaClientConfiguration terracottaConfiguration;
  private SizeOfPolicyConfiguration sizeOfPolicyConfiguration;
  private final Map<String, CacheConfiguration> cacheConfigurations =
      java.util.Collections.synchronizedMap(new LinkedHashMap<String, CacheConfiguration>());

  public Configuration name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Takes a bare path and stores it as given, unlike the cache core, where diskStore takes a
   * DiskStoreConfiguration that expands folder tokens itself; here only ConfigurationFactory
   * expands them before calling this.
   */
  public Configuration diskStore(String path) {
    this.diskStorePath = path;
    return this;
  }

  public Configuration maxBytesLocalOffHeap(String size) {
    this.maxBytesLocalOffHeap = MemorySizeParser.parse(size);
    return this;
  }

  public Configuration terracotta(TerracottaClientConfiguration terracotta) {
    this.terracottaConfiguration = terracotta;
    return this;
  }

  public Configuration sizeOfPolicy(SizeOfPolicyConfiguration sizeOfPolicy) {
    this.sizeOfPolicyConfiguration = sizeOfPolicy;
    return this;
  }

  /**
   * Adds a cache configuration; a name already used is refused.
   */
  public Configuration cache(CacheConfiguration cacheConfiguration) {
    addCache(cacheConfiguration);
    return this;
  }

  public void addCache(CacheConfiguration cacheConfiguration) {
    if (cacheConfigurations.containsKey(cacheConfiguration.getName())) {
      throw new InvalidConfigurationException("Cannot create cache: " + cacheConfiguration.getName()
          + " with the same name as an existing one.");
    }
    cacheConfigurations.put(cacheConfiguration.getName(), cacheConfiguration);
  }

  public String getName() {
    return name;
  }

  public String getDiskStorePath() {
    return diskStorePath;
  }

  public long getMaxBytesLocalOffHeap() {
    return maxBytesLocalOffHeap;
  }

  public boolean isMaxBytesLocalOffHeapSet() {
    return maxBytesLocalOffHeap > 0;
  }

  /**
   * The manager's off-heap size when set, else the sum of the caches' own off-heap sizes.
   */
  public long getTotalConfiguredOffheap() {
    if (isMaxBytesLocalOffHeapSet()) {
      return maxBytesLocalOffHeap;
    }
    long total = 0;
    synchronized (cacheConfigurations) {
      for (CacheConfiguration c : cacheConfigurations.values()) {
        total += c.getMaxBytesLocalOffHeap();
      }
    }
    return total;
  }

  public TerracottaClientConfiguration getTerracottaConfiguration() {
    return terracottaConfiguration;
  }

  public SizeOfPolicyConfiguration getSizeOfPolicyConfiguration() {
    return sizeOfPolicyConfiguration;
  }

  public ClassLoader getClassLoader() {
    return Configuration.class.getClassLoader();
  }

  public Map<String, CacheConfiguration> getCacheConfigurations() {
    return cacheConfigurations;
  }
}
