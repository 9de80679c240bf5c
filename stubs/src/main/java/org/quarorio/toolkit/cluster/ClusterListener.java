/* Stand-in for the cluster toolkit's cluster listener: told when a client joins or leaves. */
package org.quarorio.toolkit.cluster;

/**
 * Receives the node changes of the cluster.
 */
public interface ClusterListener {

  void nodeJoined(ClusterNode node);

  void nodeLeft(ClusterNode node);
}
