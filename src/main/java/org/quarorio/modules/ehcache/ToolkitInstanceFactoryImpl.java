package org.quarorio.modules.ehcache;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import com.quarorio.entity.ehcache.EhcacheEntitiesNaming;
import com.quarorio.toolkit.express.TerracottaInternalClient;
import com.quarorio.toolkit.express.TerracottaInternalClientImpl;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.TerracottaClientConfiguration;

import org.quarorio.toolkit.Toolkit;
import org.quarorio.toolkit.ToolkitObjectType;
import org.quarorio.toolkit.cache.ToolkitCache;
import org.quarorio.toolkit.collections.ToolkitMap;

/**
 * Connects to the cluster through a client handle and makes the clustered objects of the caches.
 * Every object made for a cache is recorded in that cache's meta info map, so that destroying the
 * cache removes them all; the record of the cache itself tells whether it exists.
 */
public abstract class ToolkitInstanceFactoryImpl implements ToolkitInstanceFactory {

  private static final String      TOOLKIT_CLASS           = "org.quarorio.toolkit.internal.ToolkitImpl";
  private static final Set<String> TUNNELLED_MBEAN_DOMAINS = Collections.singleton("net.sf.ehcache");
  private static final String      CACHE_META_INFO_PREFIX  = "cache|cacheMetaInfo|";

  private final TerracottaInternalClient client;
  protected final Toolkit                toolkit;

  public ToolkitInstanceFactoryImpl(TerracottaClientConfiguration terracottaClientConfiguration,
                                    ClassLoader contextClassLoader) {
    // A null product id is passed on.
    this(terracottaClientConfiguration, null, contextClassLoader);
  }

  /**
   * @param productId the product this client connects as; the cluster admits any
   */
  public ToolkitInstanceFactoryImpl(TerracottaClientConfiguration terracottaClientConfiguration, String productId,
                                    ClassLoader contextClassLoader) {
    // Checked before any client is made, so a missing URL leaves nothing to shut down.
    if (terracottaClientConfiguration == null || terracottaClientConfiguration.getUrl() == null) {
      throw new CacheException("No cluster URL configured");
    }
    client = new TerracottaInternalClientImpl(terracottaClientConfiguration.getUrl(), contextClassLoader, true);
    client.init();
    try {
      client.join(TUNNELLED_MBEAN_DOMAINS);
      Object connection = client.getPlatformService();
      // The toolkit class is loaded through the client by name. Its one constructor argument is
      // the platform service, declared with that object's runtime class.
      toolkit = client.instantiate(TOOLKIT_CLASS, new Class[] { connection.getClass() }, new Object[] { connection });
    } catch (Exception e) {
      // Any failure after init shuts the client down, so no half-joined client stays connected.
      // The cause is kept.
      client.shutdown();
      throw new CacheException("Can't connect to the cluster at " + terracottaClientConfiguration.getUrl(), e);
    }
  }

  @Override
  public Toolkit getToolkit() {
    return toolkit;
  }

  @Override
  public ToolkitCache<String, Serializable> getOrCreateToolkitCache(Ehcache cache) {
    String name = EhcacheEntitiesNaming.getToolkitCacheNameFor(cache.getCacheManager().getName(), cache.getName());
    // The hook runs before the clustered cache is fetched, so a subclass can register timeouts
    // first.
    addNonStopConfigForCache(cache.getCacheConfiguration(), name);
    ToolkitCache<String, Serializable> toolkitCache = toolkit.getCache(name, Serializable.class);
    // Recorded after the cache is made; putIfAbsent keeps one record over repeated calls.
    addCacheMetaInfo(cache.getName(), ToolkitObjectType.CACHE, name);
    return toolkitCache;
  }

  @Override
  public Lock getOrCreateStoreLock(Ehcache cache) {
    // The lock is named after the cache plus "|storeLock". It is never recorded in the meta info,
    // so destroy leaves it alone.
    return toolkit.getLock(EhcacheEntitiesNaming.getToolkitCacheNameFor(cache.getCacheManager().getName(),
                                                                        cache.getName())
                           + "|storeLock");
  }

  /**
   * Destroys the cache and every object recorded for it under this cache manager, and drops their
   * records.
   */
  @Override
  public boolean destroy(String cacheManagerName, String cacheName) {
    String name = EhcacheEntitiesNaming.getToolkitCacheNameFor(cacheManagerName, cacheName);
    // The meta info map is keyed by cache name only, so managers with the same cache name share
    // it. The prefix test below limits this to this manager's objects.
    ToolkitMap<String, String> metaInfo = cacheMetaInfo(cacheName);
    // Existence is read before anything is removed.
    boolean existed = metaInfo.containsKey(name);
    for (Map.Entry<String, String> object : metaInfo.entrySet()) {
      String objectName = object.getKey();
      // The "|" keeps cache "X" from claiming objects of cache "Xb", while "X|attrs" still
      // matches.
      if (objectName.equals(name) || objectName.startsWith(name + "|")) {
        // Any recorded type other than CACHE is destroyed as a map. An unknown type name makes
        // valueOf throw.
        if (ToolkitObjectType.valueOf(object.getValue()) == ToolkitObjectType.CACHE) {
          toolkit.getCache(objectName, Serializable.class).destroy();
        } else {
          toolkit.getMap(objectName, Object.class, Object.class).destroy();
        }
        // The record is dropped only after the object is destroyed, so a failure leaves it
        // recorded.
        metaInfo.remove(objectName);
      }
    }
    return existed;
  }

  @Override
  public void shutdown() {
    client.shutdown();
  }

  /**
   * Registers the cache's nonstop timeouts for its clustered cache. The cluster keeps only search
   * timeouts, which a searching factory adds, so there is nothing to register here.
   */
  protected void addNonStopConfigForCache(CacheConfiguration ehcacheConfig, String fullyQualifiedCacheName) {
    //
  }

  /**
   * Records a clustered object made for the cache.
   */
  protected void addCacheMetaInfo(String cacheName, ToolkitObjectType type, String objectName) {
    cacheMetaInfo(cacheName).putIfAbsent(objectName, type.name());
  }

  private ToolkitMap<String, String> cacheMetaInfo(String cacheName) {
    // One map per cache name, shared across cache managers.
    return toolkit.getMap(CACHE_META_INFO_PREFIX + cacheName, String.class, String.class);
  }
}
