/* Stand-in for the cache core's ClusterTopologyListener: told of nodes joining and leaving and of the cluster's state. */
package net.sf.ehcache.cluster;

/**
 * Receives topology changes of the cluster.
 */
public interface ClusterTopologyListener {

  /**
   * Only join and leave here; the library's interface also has clusterOnline, clusterOffline and
   * clusterRejoined.
   */
  void nodeJoined(ClusterNode node);

  void nodeLeft(ClusterNode node);
}
