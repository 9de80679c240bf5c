/* Stand-in for the cache core's CacheConfiguration: one cache's sizes, lifespan, persistence, pinning, search and clustering. */
package net.sf.ehcache.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.util.MemorySizeParser;

/**
 * The configuration of one cache. Off-heap overflow defaults to on when an off-heap size is set;
 * disk overflow follows the localTempSwap persistence strategy unless set outright.
 */
public class CacheConfiguration implements Cloneable {

  /**
   * Transactional modes.
   */
  public enum TransactionalMode {
    OFF, LOCAL, XA, XA_STRICT
  }

  private String name;
  private long maxEntriesLocalHeap;
  private long maxEntriesLocalDisk;
  private long maxBytesLocalOffHeap;
  private Integer maxBytesLocalOffHeapPercentage;
  private Boolean overflowToOffHeap;
  private Boolean overflowToDisk;
  private boolean diskPersistent;
  private boolean eternal;
  private long timeToLiveSeconds;
  private long timeToIdleSeconds;
  private int diskAccessStripes = 1;
  private boolean copyOnRead;
  private boolean copyOnWrite;
  private TransactionalMode transactionalMode = TransactionalMode.OFF;
  private PersistenceConfiguration persistenceConfiguration;
  private PinningConfiguration pinningConfiguration;
  private Searchable searchable;
  private TerracottaConfiguration terracottaConfiguration;
  private SizeOfPolicyConfiguration sizeOfPolicyConfiguration;
  private volatile DynamicAttributesExtractor dynamicExtractor;
  private final List<CacheConfigurationListener> listeners = new CopyOnWriteArrayList<CacheConfigurationListener>();
  private final List<DynamicSearchListener> dynamicSearchListeners = new CopyOnWriteArrayList<DynamicSearchListener>();

  public CacheConfiguration() {
  }

  public CacheConfiguration(String name, int maxEntriesLocalHeap) {
    this.name = name;
    this.maxEntriesLocalHeap = maxEntriesLocalHeap;
  }

  public CacheConfiguration name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Changes the heap capacity and tells the configuration listeners.
   */
  public CacheConfiguration maxEntriesLocalHeap(long maxEntries) {
    long old = this.maxEntriesLocalHeap;
    this.maxEntriesLocalHeap = maxEntries;
    for (CacheConfigurationListener l : listeners) {
      l.memoryCapacityChanged(old, maxEntries);
    }
    return this;
  }

  /**
   * The disk store's entry bound; 0 means none.
   */
  public CacheConfiguration maxEntriesLocalDisk(long maxEntries) {
    // Listeners hear nothing of this change, unlike the cache core, where setting the disk
    // capacity reports it to each registered CacheConfigurationListener.
    this.maxEntriesLocalDisk = maxEntries;
    return this;
  }

  /**
   * An absolute size like "64m", or a percentage of the manager's off-heap like "25%".
   */
  public CacheConfiguration maxBytesLocalOffHeap(String size) {
    if (size.trim().endsWith("%")) {
      this.maxBytesLocalOffHeapPercentage = Integer.valueOf(size.trim().replace("%", "").trim());
      this.maxBytesLocalOffHeap = 0;
    } else {
      this.maxBytesLocalOffHeap = MemorySizeParser.parse(size);
      this.maxBytesLocalOffHeapPercentage = null;
    }
    return this;
  }

  public CacheConfiguration maxBytesLocalOffHeap(long bytes) {
    this.maxBytesLocalOffHeap = bytes;
    this.maxBytesLocalOffHeapPercentage = null;
    return this;
  }

  public CacheConfiguration overflowToOffHeap(boolean overflow) {
    this.overflowToOffHeap = overflow;
    return this;
  }

  public CacheConfiguration overflowToDisk(boolean overflow) {
    this.overflowToDisk = overflow;
    return this;
  }

  public CacheConfiguration diskPersistent(boolean persistent) {
    this.diskPersistent = persistent;
    return this;
  }

  public CacheConfiguration eternal(boolean eternal) {
    this.eternal = eternal;
    return this;
  }

  /**
   * No configuration listener is told of the new time to live here, while the cache core's setter
   * reports a time-to-live change to each registered listener.
   */
  public CacheConfiguration timeToLiveSeconds(long seconds) {
    this.timeToLiveSeconds = seconds;
    return this;
  }

  /**
   * As with timeToLiveSeconds, this stub tells no listener, whereas the cache core reports a
   * time-to-idle change to the registered listeners.
   */
  public CacheConfiguration timeToIdleSeconds(long seconds) {
    this.timeToIdleSeconds = seconds;
    return this;
  }

  public CacheConfiguration diskAccessStripes(int stripes) {
    this.diskAccessStripes = stripes;
    return this;
  }

  public CacheConfiguration copyOnRead(boolean copy) {
    this.copyOnRead = copy;
    return this;
  }

  public CacheConfiguration copyOnWrite(boolean copy) {
    this.copyOnWrite = copy;
    return this;
  }

  public CacheConfiguration transactionalMode(String mode) {
    this.transactionalMode = TransactionalMode.valueOf(mode.toUpperCase());
    return this;
  }

  public CacheConfiguration persistence(PersistenceConfiguration persistence) {
    this.persistenceConfiguration = persistence;
    return this;
  }

  public CacheConfiguration pinning(PinningConfiguration pinning) {
    this.pinningConfiguration = pinning;
    return this;
  }

  public CacheConfiguration searchable(Searchable searchable) {
    this.searchable = searchable;
    return this;
  }

  public CacheConfiguration terracotta(TerracottaConfiguration terracotta) {
    this.terracottaConfiguration = terracotta;
    return this;
  }

  public CacheConfiguration sizeOfPolicy(SizeOfPolicyConfiguration sizeOfPolicy) {
    this.sizeOfPolicyConfiguration = sizeOfPolicy;
    return this;
  }

  /**
   * Sets the dynamic attributes extractor and tells the dynamic search listeners.
   */
  public CacheConfiguration dynamicAttributeExtractor(DynamicAttributesExtractor extractor) {
    DynamicAttributesExtractor old = this.dynamicExtractor;
    this.dynamicExtractor = extractor;
    for (DynamicSearchListener l : dynamicSearchListeners) {
      l.extractorChanged(old, extractor);
    }
    return this;
  }

  public String getName() {
    return name;
  }

  public long getMaxEntriesLocalHeap() {
    return maxEntriesLocalHeap;
  }

  public long getMaxEntriesLocalDisk() {
    return maxEntriesLocalDisk;
  }

  public long getMaxBytesLocalOffHeap() {
    return maxBytesLocalOffHeap;
  }

  public Integer getMaxBytesLocalOffHeapPercentage() {
    return maxBytesLocalOffHeapPercentage;
  }

  public boolean isMaxBytesLocalOffHeapPercentageSet() {
    return maxBytesLocalOffHeapPercentage != null;
  }

  public boolean isOverflowToOffHeap() {
    if (overflowToOffHeap != null) {
      return overflowToOffHeap;
    }
    return maxBytesLocalOffHeap > 0 || maxBytesLocalOffHeapPercentage != null;
  }

  /**
   * Whether overflowToOffHeap was set outright rather than taken from the sizes.
   */
  public boolean isOverflowToOffHeapSet() {
    return overflowToOffHeap != null;
  }

  public boolean isOverflowToDisk() {
    if (overflowToDisk != null) {
      return overflowToDisk;
    }
    return persistenceConfiguration != null
        && persistenceConfiguration.getStrategy() == PersistenceConfiguration.Strategy.LOCALTEMPSWAP;
  }

  public boolean isDiskPersistent() {
    return diskPersistent;
  }

  public boolean isEternal() {
    return eternal;
  }

  public long getTimeToLiveSeconds() {
    return timeToLiveSeconds;
  }

  public long getTimeToIdleSeconds() {
    return timeToIdleSeconds;
  }

  public int getDiskAccessStripes() {
    return diskAccessStripes;
  }

  public boolean isCopyOnRead() {
    return copyOnRead;
  }

  public boolean isCopyOnWrite() {
    return copyOnWrite;
  }

  public TransactionalMode getTransactionalMode() {
    return transactionalMode;
  }

  public PersistenceConfiguration getPersistenceConfiguration() {
    return persistenceConfiguration;
  }

  public PinningConfiguration getPinningConfiguration() {
    return pinningConfiguration;
  }

  public Searchable getSearchable() {
    return searchable;
  }

  public boolean isSearchable() {
    return searchable != null;
  }

  /**
   * The configured search attributes by name; empty when the cache is not searchable.
   */
  public Map<String, SearchAttribute> getSearchAttributes() {
    return searchable == null ? Collections.<String, SearchAttribute>emptyMap() : searchable.getSearchAttributes();
  }

  public TerracottaConfiguration getTerracottaConfiguration() {
    return terracottaConfiguration;
  }

  public SizeOfPolicyConfiguration getSizeOfPolicyConfiguration() {
    return sizeOfPolicyConfiguration;
  }

  public ClassLoader getClassLoader() {
    return CacheConfiguration.class.getClassLoader();
  }

  public DynamicAttributesExtractor getDynamicExtractor() {
    return dynamicExtractor;
  }

  /**
   * Only adds the listener to the list; the cache core also calls the listener's registered method
   * with this configuration, and removing it calls deregistered, neither of which happens in this
   * stub.
   */
  public boolean addConfigurationListener(CacheConfigurationListener listener) {
    return listeners.add(listener);
  }

  public boolean removeConfigurationListener(CacheConfigurationListener listener) {
    return listeners.remove(listener);
  }

  public boolean addDynamicSearchListener(DynamicSearchListener listener) {
    return dynamicSearchListeners.add(listener);
  }
}
