/* Stand-in for the cluster toolkit's client-side Toolkit: maps, caches, locks and features over one server connection. */
package org.quarorio.toolkit.internal;

import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.quarorio.toolkit.Toolkit;
import org.quarorio.toolkit.ToolkitFeatureType;
import org.quarorio.toolkit.cache.ToolkitCache;
import org.quarorio.toolkit.cluster.ClusterInfo;
import org.quarorio.toolkit.cluster.ClusterListener;
import org.quarorio.toolkit.cluster.ClusterNode;
import org.quarorio.toolkit.collections.ToolkitMap;
import org.quarorio.toolkit.feature.NonStopFeature;
import org.quarorio.toolkit.feature.SearchFeature;
import org.quarorio.toolkit.nonstop.NonStopConfigurationRegistry;

/**
 * The toolkit of one connected client. Search is on unless the system property
 * {@value #SEARCH_ENABLED_PROPERTY} is "false" when the toolkit is made (a server without the
 * search licence).
 */
public class ToolkitImpl implements Toolkit {

  public static final String                 SEARCH_ENABLED_PROPERTY = "quarorio.toolkit.search.enabled";

  private final ToolkitServer.Client         client;
  private final boolean                      searchEnabled;
  private final NonStopConfigurationRegistry registry                = new NonStopConfigurationRegistry();

  public ToolkitImpl(ToolkitServer.Client client) {
    this.client = client;
    this.searchEnabled = Boolean.parseBoolean(System.getProperty(SEARCH_ENABLED_PROPERTY, "true"));
  }

  @Override
  public <K, V> ToolkitMap<K, V> getMap(String name, Class<K> keyClass, Class<V> valueClass) {
    return new ToolkitCacheImpl<K, V>(client.getServer(), "map|" + name, name, keyClass, valueClass, registry);
  }

  @Override
  public <V> ToolkitCache<String, V> getCache(String name, Class<V> valueClass) {
    return new ToolkitCacheImpl<String, V>(client.getServer(), "cache|" + name, name, String.class, valueClass,
                                           registry);
  }

  @Override
  public Lock getLock(String name) {
    return client.getServer().lock(name);
  }

  @Override
  public <T> T getFeature(ToolkitFeatureType<T> type) {
    Object feature;
    if (type == ToolkitFeatureType.SEARCH) {
      feature = (SearchFeature) () -> searchEnabled;
    } else {
      feature = (NonStopFeature) () -> registry;
    }
    return type.getFeatureClass().cast(feature);
  }

  @Override
  public ClusterInfo getClusterInfo() {
    return new ClusterInfo() {
      @Override
      public ClusterNode getCurrentNode() {
        return client.getNode();
      }

      @Override
      public Set<ClusterNode> getNodes() {
        return client.getServer().nodes();
      }

      @Override
      public void addClusterListener(ClusterListener listener) {
        client.listeners.add(listener);
      }
    };
  }
}
