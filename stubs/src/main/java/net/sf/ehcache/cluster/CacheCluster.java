/* Stand-in for the cache core's CacheCluster: the topology of the cluster a clustered cache lives in. */
package net.sf.ehcache.cluster;

import java.util.Collection;

/**
 * The cluster seen from this node.
 */
public interface CacheCluster {

  ClusterNode getCurrentNode();

  /**
   * The nodes connected now, this one included.
   */
  Collection<ClusterNode> getNodes();

  /**
   * Adds a listener for later topology changes; false when it was already added.
   */
  boolean addTopologyListener(ClusterTopologyListener listener);
}
