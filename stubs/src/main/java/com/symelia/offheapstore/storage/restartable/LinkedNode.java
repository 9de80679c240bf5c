/* Stand-in for the off-heap store library's LinkedNode: a restartable store's stored value. */
package com.symelia.offheapstore.storage.restartable;

/**
 * What a restartable storage engine keeps for a value: the value and the metadata it was written
 * with, so a replay restores both.
 */
public class LinkedNode<V> {

  private final V value;
  private final int metadata;

  public LinkedNode(V value, int metadata) {
    this.value = value;
    this.metadata = metadata;
  }

  public V getValue() {
    return value;
  }

  public int getMetadata() {
    return metadata;
  }
}
