/* Stand-in for the off-heap store library's Page: a buffer handed out by a page source. */
package com.symelia.offheapstore.paging;

import java.nio.ByteBuffer;

/**
 * One page: its buffer and its address within the source (a file offset for mapped sources).
 */
public class Page {

  private final ByteBuffer buffer;
  private final long address;

  public Page(ByteBuffer buffer, long address) {
    this.buffer = buffer;
    this.address = address;
  }

  public ByteBuffer asByteBuffer() {
    return buffer;
  }

  public int size() {
    return buffer.capacity();
  }

  public long address() {
    return address;
  }
}
