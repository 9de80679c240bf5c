/* Stand-in for the cluster toolkit's ClusterInfo: this client's node and the nodes connected now. */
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
}
