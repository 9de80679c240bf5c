/* Stand-in for the off-heap store library's Metadata: the flag bits kept beside each mapping. */
package com.symelia.offheapstore;

/**
 * Flag bits of a mapping's metadata int.
 */
public final class Metadata {

  /** A pinned mapping is never chosen for eviction. */
  public static final int PINNED = 1 << 30;

  private Metadata() {
  }
}
