/*
 * Joins the cluster named by a Terracotta client configuration and hands out clustered stores that
 * work on it. The constructor builds one toolkit instance factory, using this class's class
 * loader, and one topology view over that toolkit's cluster info. Every store from createStore
 * shares both. Cache destruction and shutdown are passed straight to the toolkit factory. The
 * topology registers itself with the toolkit when it is built and relays each node join and leave
 * to its own listeners as id-keyed Node values.
 */
package org.quarorio.modules.ehcache.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.terracotta.ClusteredInstanceFactory;

import org.quarorio.modules.ehcache.EnterpriseToolkitInstanceFactory;
import org.quarorio.modules.ehcache.ToolkitInstanceFactory;
import org.quarorio.toolkit.cluster.ClusterInfo;
import org.quarorio.toolkit.cluster.ClusterListener;

/**
 * Joins the cluster of a client configuration and makes searchable clustered stores on it.
 */
public class EnterpriseTerracottaClusteredInstanceFactory implements ClusteredInstanceFactory {

  protected final ToolkitInstanceFactory toolkitInstanceFactory;
  private final CacheCluster             topology;

  public EnterpriseTerracottaClusteredInstanceFactory(TerracottaClientConfiguration terracottaClientConfiguration) {
    toolkitInstanceFactory = new EnterpriseToolkitInstanceFactory(terracottaClientConfiguration,
                                                                  getClass().getClassLoader());
    // Must follow the toolkit factory's creation because it reads that toolkit's cluster info;
    // building the topology also subscribes it to node events from then on.
    topology = new ToolkitTopology(toolkitInstanceFactory.getToolkit().getClusterInfo());
  }

  @Override
  public Store createStore(Ehcache cache) {
    // A new store on each call, but all stores get the same toolkit factory and topology instance.
    return new EnterpriseClusteredStore(toolkitInstanceFactory, cache, topology);
  }

  @Override
  public CacheCluster getTopology() {
    return topology;
  }

  @Override
  public boolean destroyCache(String cacheManagerName, String cacheName) {
    return toolkitInstanceFactory.destroy(cacheManagerName, cacheName);
  }

  @Override
  public void shutdown() {
    toolkitInstanceFactory.shutdown();
  }

  /**
   * The toolkit's view of the cluster as the cache sees it; hands the toolkit's node changes on to
   * its listeners.
   */
  private static final class ToolkitTopology implements CacheCluster, ClusterListener {

    private final ClusterInfo                  clusterInfo;
    /**
     * A copy-on-write set lets nodeJoined and nodeLeft iterate a snapshot while listeners are
     * added concurrently, and it drops a listener already present, so add then returns false.
     */
    private final Set<ClusterTopologyListener> listeners = new CopyOnWriteArraySet<ClusterTopologyListener>();

    private ToolkitTopology(ClusterInfo clusterInfo) {
      this.clusterInfo = clusterInfo;
      // After this call the toolkit delivers node events to nodeJoined and nodeLeft below.
      clusterInfo.addClusterListener(this);
    }

    @Override
    public ClusterNode getCurrentNode() {
      // A fresh wrapper on every call; callers can still compare results because Node equality
      // goes by id.
      return new Node(clusterInfo.getCurrentNode().getId());
    }

    @Override
    public Collection<ClusterNode> getNodes() {
      // Builds a new list on each call from the toolkit's current nodes, so the caller gets its
      // own list.
      List<ClusterNode> nodes = new ArrayList<ClusterNode>();
      for (org.quarorio.toolkit.cluster.ClusterNode node : clusterInfo.getNodes()) {
        nodes.add(new Node(node.getId()));
      }
      return nodes;
    }

    @Override
    public boolean addTopologyListener(ClusterTopologyListener listener) {
      return listeners.add(listener);
    }

    @Override
    public void nodeJoined(org.quarorio.toolkit.cluster.ClusterNode node) {
      for (ClusterTopologyListener listener : listeners) {
        // Each listener receives its own Node wrapper, equal by id to any other wrapper of that
        // node.
        listener.nodeJoined(new Node(node.getId()));
      }
    }

    @Override
    public void nodeLeft(org.quarorio.toolkit.cluster.ClusterNode node) {
      for (ClusterTopologyListener listener : listeners) {
        listener.nodeLeft(new Node(node.getId()));
      }
    }
  }

  /**
   * A node, equal by id and printed as its id.
   */
  private static final class Node implements ClusterNode {

    private final String id;

    private Node(String id) {
      this.id = id;
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public boolean equals(Object o) {
      // Only another Node with the same id is equal; a different ClusterNode implementation with
      // the same id is not.
      return o instanceof Node && ((Node) o).id.equals(id);
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public String toString() {
      return id;
    }
  }
}
