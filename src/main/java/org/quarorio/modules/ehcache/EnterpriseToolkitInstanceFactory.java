/*
 * Extends the base toolkit instance factory so that each cache gets two companion toolkit maps:
 * one holds search attribute extractors and one holds attribute schema strings. Each map's name is
 * the cache's toolkit name plus a fixed suffix. Both maps are made through one helper, which also
 * records them in the cache's meta info. Destroying a cache also destroys both maps after the base
 * destroy runs. Nonstop setup also registers the cache's search timeout with the toolkit's nonstop
 * registry.
 */
package org.quarorio.modules.ehcache;

import com.quarorio.entity.ehcache.EhcacheEntitiesNaming;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.search.attribute.AttributeExtractor;

import org.quarorio.toolkit.ToolkitFeatureType;
import org.quarorio.toolkit.ToolkitObjectType;
import org.quarorio.toolkit.collections.ToolkitMap;

public class EnterpriseToolkitInstanceFactory extends ToolkitInstanceFactoryImpl {

  // Internal map names are composed of toolkitCacheName|suffix
  private static final String SEARCH_ATTRIBUTE_EXTRACTORS_MAP_SUFFIX = "searchAttributeExtractorsMap";
  private static final String TOOLKIT_ATTRIBUTE_SCHEMA_MAP_SUFFIX     = "toolkitSchemaMap";

  public EnterpriseToolkitInstanceFactory(TerracottaClientConfiguration terracottaClientConfiguration,
                                          ClassLoader contextClassLoader) {
    super(terracottaClientConfiguration, contextClassLoader);
  }

  public EnterpriseToolkitInstanceFactory(TerracottaClientConfiguration terracottaClientConfiguration, String productId,
                                          ClassLoader contextClassLoader) {
    super(terracottaClientConfiguration, productId, contextClassLoader);
  }

  @Override
  public ToolkitMap<String, AttributeExtractor> getOrCreateExtractorsMap(final String cacheManagerName,
                                                                         final String cacheName) {
    // Example: if the toolkit name for the manager and cache is X, the map is named
    // "X|searchAttributeExtractorsMap", so matching names reach the same toolkit map.
    final String extractorMapName = EhcacheEntitiesNaming.getToolkitCacheNameFor(cacheManagerName, cacheName) + "|"
                                    + SEARCH_ATTRIBUTE_EXTRACTORS_MAP_SUFFIX;
    return getOrCreateMap(cacheName, extractorMapName, AttributeExtractor.class);
  }

  @Override
  public boolean destroy(final String cacheManagerName, final String cacheName) {
    // The base result is kept and returned, so it reports whether the cache itself existed, not
    // whether the companion maps did.
    final boolean existed = super.destroy(cacheManagerName, cacheName);
    // cleanup extractors and schema maps
    getOrCreateExtractorsMap(cacheManagerName, cacheName).destroy();
    getOrCreateAttributeMap(cacheManagerName, cacheName).destroy();
    return existed;
  }

  @Override
  public ToolkitMap<String, String> getOrCreateAttributeMap(final String cacheManagerName, final String cacheName) {
    // Same naming scheme as the extractors map with a different suffix, so the two maps of one
    // cache never share a name.
    final String attributeMapName = EhcacheEntitiesNaming.getToolkitCacheNameFor(cacheManagerName, cacheName) + "|"
                                    + TOOLKIT_ATTRIBUTE_SCHEMA_MAP_SUFFIX;
    return getOrCreateMap(cacheName, attributeMapName, String.class);
  }

  @Override
  protected void addNonStopConfigForCache(CacheConfiguration ehcacheConfig, String fullyQualifiedCacheName) {
    super.addNonStopConfigForCache(ehcacheConfig, fullyQualifiedCacheName);
    // Runs after the base nonstop setup and adds the configured search timeout, keyed by the fully
    // qualified cache name as a CACHE object.
    toolkit.getFeature(ToolkitFeatureType.NONSTOP).getNonStopConfigurationRegistry()
        .registerTimeoutForSearch(ehcacheConfig.getTerracottaConfiguration().getNonstopConfiguration()
                                      .getSearchTimeoutMillis(), fullyQualifiedCacheName, ToolkitObjectType.CACHE);
  }

  /**
   * The 'map' here will be of key: String and value: T
   */
  private <T> ToolkitMap<String, T> getOrCreateMap(final String cacheName, final String mapName, Class<T> valueClass) {
    // The map is fetched or created first, then recorded under the cache name in the meta info,
    // which ties it to that cache.
    ToolkitMap<String, T> map = toolkit.getMap(mapName, String.class, valueClass);
    addCacheMetaInfo(cacheName, ToolkitObjectType.MAP, mapName);
    return map;
  }
}
