/* Stand-in for the cache core's ClusterNode: a node of the cluster as the cache sees it. */
package net.sf.ehcache.cluster;

/**
 * A client of the cluster; implementations are equal by id.
 */
public interface ClusterNode {

  String getId();
}
