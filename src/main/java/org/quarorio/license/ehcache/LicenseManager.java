/*
 * Enforces license rules for enterprise cache features. It resolves the license once, checks that
 * it exists, has not expired and enables a capability, and tracks committed offheap bytes per
 * cache manager and cache name. verifyOffHeapUsage compares a proposed cache size with the other
 * recorded usage, the license maximum and the JVM direct memory limit. On success it registers a
 * Listener for the manager, so disposing the manager or removing a cache drops its recorded usage.
 * Recorded usage changes only through commitOffHeapUsage, so verifying alone reserves nothing. The
 * first registered manager starts an hourly expiry-error timer, and disposing the last one cancels
 * it.
 */
package org.quarorio.license.ehcache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.event.CacheManagerEventListener;
import net.sf.ehcache.event.CacheManagerEventListenerRegistry;
import net.sf.ehcache.util.MemorySizeParser;
import net.sf.ehcache.util.WeakIdentityConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.ehcachedx.util.Vm;
import org.quarorio.license.AbstractLicenseResolverFactory;
import org.quarorio.license.EnterpriseLicenseResolverFactory;
import org.quarorio.license.License;
import org.quarorio.license.LicenseException;

public class LicenseManager {

  private static final long LOG_EXPIRED_LICENSE_PERIOD = 60*60L*1000L; // once per hour
  private static final Logger LOGGER = LoggerFactory.getLogger(LicenseManager.class);
  /**
   * Slack above the license limit allowed for the JVM's total direct memory setting.
   */
  private static final long ALLOWED_EXTRA_DIRECT_MEM = MemorySizeParser.parse("4g");
  /**
   * Added to the requested offheap total before comparing it with JVM direct memory; exceeding
   * that only logs a warning.
   */
  private static final long DIRECT_MEM_OVERHEAD = MemorySizeParser.parse("256m");

  /**
   * Set even when no license resolves, so a missing license is not looked up again.
   */
  private static volatile boolean initialized;
  private static Timer expiredTimer;
  /**
   * Number of managers with a registered Listener.
   */
  private static final AtomicInteger enterpriseManagerCount = new AtomicInteger(0);

  /**
   * Maps each manager to cache name and committed bytes. It also serves as the lock for every read
   * and write of the usage data.
   */
  private static final WeakIdentityConcurrentMap<CacheManager, Map<String, Long>> offHeapUsage = new WeakIdentityConcurrentMap<CacheManager, Map<String, Long>>();

  private static License license;

  static synchronized void init() {
    AbstractLicenseResolverFactory factory;

    factory = new EnterpriseLicenseResolverFactory();

    license = factory.resolveLicense();
    // Marked initialized before the expiry check, so an expired license throws only on the first
    // call. Later calls return it, and assertLicenseValid repeats the expiry test.
    initialized = true;

    if (license != null) {
      LOGGER.info("Terracotta license loaded from " + factory.getLicenseLocation() + "\n" + license.toString());
      if (license.isExpired()) {
        throw new LicenseException("Your Terracotta license has expired " + license.expirationDate());
      }
    }
  }

  public static synchronized License getLicense() {
    if (!initialized) {
      init();
    }

    return license;
  }

  /**
   * Does nothing for a missing or already passed expiration date. Otherwise it replaces any
   * running timer with a daemon one.
   */
  private static synchronized void scheduleExpiredTimerIfNeeded(Date expirationDate) {
    if (expirationDate != null && new Date().before(expirationDate)) {
      killTimer();

      expiredTimer = new Timer("Licensed expired timer", true);

      // Example: expiry two hours ahead gives a first error after 7,200,000 ms, then one every
      // 3,600,000 ms.
      long delayTime = expirationDate.getTime() - System.currentTimeMillis();
      // Covers expiry passing between the check above and now; the first run then comes after 100
      // ms.
      delayTime = delayTime < 0 ? 100 : delayTime;

      expiredTimer.scheduleAtFixedRate(getExpiredTimerTask(), delayTime, LOG_EXPIRED_LICENSE_PERIOD);
    }
  }

  private static TimerTask getExpiredTimerTask() {
    return new TimerTask() {

      public void run() {
        LOGGER.error("Your Terracotta license has expired {}", getLicense().expirationDate());
      }

    };
  }

  private static void verifyCapability(String capability) {
    // Validity comes first, so a missing license raises the key-required error before the
    // capability lookup.
    assertLicenseValid();
    if (!getLicense().isCapabilityEnabled(capability)) {
      throw new LicenseException("Your license key doesn't allow usage of '" + capability + "' capability");
    }
  }

  /**
   * current excludes this cache's own committed entry, so offHeapSizeDelta acts as the cache's new
   * full size, not an increment. Example: limit 10g, other caches 6g, this cache 2g, delta 5g
   * gives 6g + 5g = 11g > 10g, which throws.
   */
  public static void verifyOffHeapUsage(CacheManager cacheManager, final String cacheName, final long offHeapSizeDelta) {
    verifyCapability("ehcache offheap");

    final String licenseLimitString = getLicense().getRequiredProperty("ehcache.maxOffHeap");
    final long licenseLimitBytes = getEhcacheOffHeapTotalSizeLimit();


    long totalRequiredDirectMem;

    // Summing and comparing under the lock keeps the total consistent with concurrent commits and
    // removals.
    synchronized (offHeapUsage) {
      long current = getCurrentOffHeapUsage(cacheManager, cacheName);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("current offHeap usage is " + current + ". License limit is " + licenseLimitBytes + ". Verifying addition of " + offHeapSizeDelta);
      }

      if (current + offHeapSizeDelta > licenseLimitBytes) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(offHeapUsage.toString());
        }

        throw new LicenseException("Attempt to exceed offHeap license limit of " + licenseLimitString + " by addition of " + offHeapSizeDelta + " bytes for cache " +
                                   "[" + cacheName + "] in cacheManager [" + cacheManager.getName() + "]");
      }

      // Example: 6g current plus 3g delta gives 9g, plus 256m overhead.
      totalRequiredDirectMem = (current + offHeapSizeDelta) + DIRECT_MEM_OVERHEAD;
    }

    final long maxHeapFromVMInBytes = Vm.maxDirectMemory();

    // Long.MAX_VALUE is read as no limit configured on the JVM.
    if (maxHeapFromVMInBytes == Long.MAX_VALUE) {
      throw new LicenseException("No direct memory size was set at JVM level. Please set it with -XX:MaxDirectMemorySize");
    }

    if (maxHeapFromVMInBytes < totalRequiredDirectMem) {
      LOGGER.warn("Your ehcache offheap cache configuration (plus an additional " + DIRECT_MEM_OVERHEAD + " overhead) is " + totalRequiredDirectMem + " bytes. This exceeds the JVM -XX:DirectMemorySize (" + maxHeapFromVMInBytes + "). " +
                  "Your application may experience OutOfMemoryErrors.");
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("max offheap from VM: " + maxHeapFromVMInBytes);
      LOGGER.debug("max offheap allowed: " + licenseLimitBytes);
    }

    // Example: with a 10g license limit, JVM direct memory up to 14g passes and 16g throws.
    boolean offheapAllowed = maxHeapFromVMInBytes <= licenseLimitBytes + ALLOWED_EXTRA_DIRECT_MEM;

    if (!offheapAllowed) {
      throw new LicenseException("Your license only allows up to " + licenseLimitString + " (+ extra " + ALLOWED_EXTRA_DIRECT_MEM + " for other use) in offheap size." +
                                 " Your JVM is configured with " + maxHeapFromVMInBytes + " bytes of direct memory.");
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("data model: " + Vm.dataModel() + "-bit");
    }

    if (Vm.dataModel() < 64) {
      LOGGER.warn("Your JVM seems to be running with a 32-bit data model. If you get OutOfMemoryError it could be that it is running out of process space. Please see the " +
                  "documentation for further information on configuring OffHeapStore with 32-bit JVMs.");
    }

    // Reached only when every check above has passed.
    afterVerified(cacheManager);
  }

  public static void verifyWanReplication(TerracottaClientConfiguration config) {
    if (config == null) {
      throw new IllegalArgumentException("Terracotta client configuration is not defined");
    }

    // WAN capability is checked only when the configuration enables it.
    if (config.isWanEnabledTSA()) {
      verifyCapability("WAN");
    }
  }

  /**
   * Leaves the manager's inner map in place even when it becomes empty.
   */
  private static void removeCacheOffHeapUsage(CacheManager cacheManager, String cacheName) {
    synchronized (offHeapUsage) {
      Map<String, Long> map = offHeapUsage.get(cacheManager);
      if (map != null) {
        map.remove(cacheName);
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("clearing offHeap usage for " + cacheManager.getName() + ", " + cacheName + ". Usage is now " + getCurrentOffHeapUsage());
      }
    }
  }

  /**
   * Stores the value with put, replacing any earlier value for the cache instead of adding to it.
   * Zero is accepted.
   */
  public static void commitOffHeapUsage(CacheManager cacheManager, String cacheName, final long usage) {
    if (usage < 0) {
      throw new IllegalArgumentException("delta must be positive: " + usage);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("committing " + usage + " additional offHeap bytes for " + cacheManager.getName() + ", " + cacheName);
    }

    synchronized (offHeapUsage) {
      Map<String, Long> map = offHeapUsage.get(cacheManager);
      if (map == null) {
        map = new HashMap<String, Long>();
        offHeapUsage.put(cacheManager, map);
      }
      map.put(cacheName, usage);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("after commit usage is " + getCurrentOffHeapUsage());
      }
    }
  }


  private static void clearOffHeapUsage(CacheManager cacheManager) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("clearing offHeap usage for " + cacheManager.getName());
    }

    synchronized(offHeapUsage) {
      offHeapUsage.remove(cacheManager);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("after clearing for " + cacheManager.getName() + ", usage is " + getCurrentOffHeapUsage());
      }
    }
  }
  /**
   * Nothing is excluded here, so the sum covers every recorded cache.
   */
  public static long getCurrentOffHeapUsage() {
    return getCurrentOffHeapUsage(null, null);
  }

  private static long getCurrentOffHeapUsage(CacheManager excludeCacheMgr, String excludeCacheName) {
    synchronized (offHeapUsage) {
      long total = 0;

      for (CacheManager cm : offHeapUsage.keySet()) {
        for (Map.Entry<String, Long> entry : offHeapUsage.get(cm).entrySet()) {
          // Both the manager identity and the cache name must match. The same cache name under
          // another manager still counts.
          if (cm == excludeCacheMgr && eq(entry.getKey(), excludeCacheName)) {
            continue;
          }

          total += entry.getValue();
        }
      }
      return total;
    }
  }

  private static boolean eq(String s1, String s2) {
    return s1 == null ? s2 == null : s1.equals(s2);
  }


  /**
   * synchronized makes the contains check, registration and counter increment atomic across calls.
   * Because Listener equality is manager identity, verifying the same manager again neither
   * re-registers nor recounts it.
   */
  private static synchronized void afterVerified(CacheManager cacheManager) {
    CacheManagerEventListenerRegistry registry = cacheManager.getCacheManagerEventListenerRegistry();
    Listener listener = new Listener(cacheManager);

    if (!registry.getRegisteredListeners().contains(listener)) {
      registry.registerListener(listener);
      // Only the change from zero to one manager starts the timer.
      if (enterpriseManagerCount.getAndIncrement() == 0) {
        scheduleExpiredTimerIfNeeded(getLicense().expirationDate());
      }
    }
  }

  public static void assertLicenseValid() {
    if (getLicense() == null) {
      throw new LicenseException("Terracotta license key is required for Enterprise capabilities. Please place terracotta-license.key in Terracotta installed directory " +
                                 "or in resource path. You could also specify it through system property -Dcom.tc.productkey.path=/path/to/key");
    }

    Date expirationDate = getLicense().expirationDate();
    // A null expiration date means the license never expires here.
    if (expirationDate != null && expirationDate.before(new Date())) {
      throw new LicenseException("Your Terracotta license has expired on " + expirationDate);
    }
  }

  private static synchronized void killTimer() {
    if (expiredTimer != null) {
      expiredTimer.cancel();
      expiredTimer = null;
    }
  }

  public static long getEhcacheOffHeapTotalSizeLimit() {
    String maxHeapSizeFromLicense = getLicense().getRequiredProperty("ehcache.maxOffHeap");

    // The license value is a size string in the same format as "4g", parsed to bytes.
    return MemorySizeParser.parse(maxHeapSizeFromLicense);
  }

  /**
   * Ties usage cleanup and the timer count to one cache manager's lifecycle.
   */
  private static class Listener implements CacheManagerEventListener {

    private final CacheManager manager;

    Listener(CacheManager manager) {
      this.manager = manager;
    }

    public void init() throws CacheException {
    }

    public Status getStatus() {
      return null;
    }

    public void dispose() throws CacheException {
      // Disposing the last counted manager stops the expiry timer.
      if (enterpriseManagerCount.decrementAndGet() == 0) {
        killTimer();
      }

      clearOffHeapUsage(manager);
    }

    public void notifyCacheAdded(String cacheName) {
      // Adding a cache records nothing; usage appears only through commitOffHeapUsage.
      return;
    }

    public void notifyCacheRemoved(String cacheName) {
      removeCacheOffHeapUsage(manager, cacheName);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Listener) {
        return ((Listener) obj).manager == manager;
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Identity hash matches the identity comparison in equals.
      return System.identityHashCode(manager);
    }
  }
}
