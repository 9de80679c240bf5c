/* Stand-in for the cluster toolkit's ClusterNode: one connected client. */
package org.quarorio.toolkit.cluster;

/**
 * A client connected to the cluster, equal by id.
 */
public final class ClusterNode {

  private final String id;

  public ClusterNode(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ClusterNode && ((ClusterNode) o).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
