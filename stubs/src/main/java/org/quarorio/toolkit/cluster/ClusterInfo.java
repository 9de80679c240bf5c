/* Stand-in for the cluster toolkit's ClusterInfo: this client's node, the nodes connected now and the listeners told of their changes. */
package org.quarorio.toolkit.cluster;

import java.util.Set;

/**
 * The cluster as seen by one client.
 */
public interface ClusterInfo {

  ClusterNode getCurrentNode();

  /**
   * The clients connected now, from every process; this client included while it is connected.
   */
  Set<ClusterNode> getNodes();

  /**
   * Tells the listener of each client that joins or leaves from now on: at once for the clients of
   * this process, when this process next reads the cluster for those of others.
   */
  void addClusterListener(ClusterListener listener);
}
