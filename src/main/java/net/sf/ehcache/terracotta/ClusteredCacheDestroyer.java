/*
 * Command-line tool that removes one clustered cache from a Terracotta cluster. main checks its
 * two arguments, parses the given ehcache XML and confirms it declares the named cache. It then
 * passes the Terracotta client settings and the cache manager name to destroyCache. destroyCache
 * starts a local CacheManager and a clustered instance factory, and refuses to go on unless this
 * client is the only connected node. Nested finally blocks shut down the factory and then the
 * manager, whether or not destruction succeeds.
 */
package net.sf.ehcache.terracotta;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.TerracottaClientConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusteredCacheDestroyer {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClusteredCacheDestroyer.class);

  private static void destroyCache(TerracottaClientConfiguration clientConfiguration, String cacheManagerName, String cacheName) {
    // A bare Configuration carries only the name, so the local CacheManager declares no caches of
    // its own; it exists so that cm.getName() supplies the manager name passed to
    // factory.destroyCache.
    Configuration configuration = new Configuration();
    if (cacheManagerName != null) {
      configuration.name(cacheManagerName);
    }
    CacheManager cm = CacheManager.create(configuration);
    try {
      ClusteredInstanceFactory factory = TerracottaClusteredInstanceHelper.getInstance()
          .newClusteredInstanceFactory(Collections.EMPTY_MAP, clientConfiguration);
      try {
        // The listener is added before the node count check, so a client that joins after the
        // check still produces a warning while destruction runs.
        factory.getTopology().addTopologyListener(new NodeJoinLogger(factory.getTopology().getCurrentNode()));
        // Exactly one node means only this process is connected; two nodes, for example, abort
        // with an IllegalStateException that lists both.
        if (factory.getTopology().getNodes().size() != 1) {
          throw new IllegalStateException("Can't destroy a clustered cache when more than one client is connected. Connected clients "
              + factory.getTopology().getNodes());
        }
        if (factory.destroyCache(cm.getName(), cacheName)) {
          LOGGER.info("Cache '{}' successfully destroyed.", cacheName);
        } else {
          LOGGER.warn("Cache '{}' does not exist. Please verify the name and try again.", cacheName);
        }
      } finally {
        // This inner finally runs first, so the factory is always shut down before the
        // CacheManager.
        factory.shutdown();
      }
    } finally {
      cm.shutdown();
    }
  }

  public static void main(String[] args) throws FileNotFoundException {

    // Expects exactly two arguments: the XML path and the cache name. Each failed check here calls
    // System.exit(1) before any cluster connection is made.
    if (args.length != 2) {
      LOGGER.error("Usage: java -cp ehcache-ee.jar net.sf.ehcache.terracotta.ClusteredCacheDestroyer"
          + " [path to ehcache.xml] [name of clustered cache]");
      System.exit(1);
    }

    File ehcacheXml = new File(args[0]);
    if (!ehcacheXml.exists() || !ehcacheXml.isFile()) {
      LOGGER.error("{} does not exist or is not a file.", ehcacheXml);
      System.exit(1);
    }

    Configuration configuration = ConfigurationFactory.parseConfiguration(ehcacheXml);

    String cacheName = args[1];
    // Only caches declared in the XML may be destroyed, so a mistyped name stops here instead of
    // reaching the cluster.
    if (!configuration.getCacheConfigurations().containsKey(cacheName)) {
      LOGGER.error("{} does not name a cache in the specified ehcache xml.", cacheName);
      System.exit(1);
    }
    ClusteredCacheDestroyer.destroyCache(configuration.getTerracottaConfiguration(), configuration.getName(), cacheName);
  }

  /**
   * Warns when any node other than this client's own node joins; every other topology event is
   * ignored.
   */
  private static class NodeJoinLogger implements ClusterTopologyListener {
    private final ClusterNode currentNode;

    private NodeJoinLogger(ClusterNode currentNode) {
      this.currentNode = currentNode;
    }

    public void nodeJoined(ClusterNode node) {
      if (!currentNode.equals(node)) {
        LOGGER.warn("Node {} joined the cluster! Inconsistent cache behavior may occur.", node);
      }
    }

    public void nodeLeft(ClusterNode node) {
    }

    public void clusterOnline(ClusterNode node) {
    }

    public void clusterOffline(ClusterNode node) {
    }

    public void clusterRejoined(ClusterNode oldNode, ClusterNode newNode) {
    }
  }
}
