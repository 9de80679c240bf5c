/* Stand-in for the off-heap store library's PointerSize: width of a storage engine's encodings. */
package com.symelia.offheapstore.storage;

/**
 * Width of the encodings (entry pointers) a storage engine hands out.
 */
public enum PointerSize {
  INT(Integer.MAX_VALUE),
  LONG(Long.MAX_VALUE);

  private final long maxEncoding;

  PointerSize(long maxEncoding) {
    this.maxEncoding = maxEncoding;
  }

  public long getMaxEncoding() {
    return maxEncoding;
  }
}
