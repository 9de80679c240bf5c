/* Stand-in for the off-heap store library's UpfrontAllocatingPageSource: pages within a byte bound. */
package com.symelia.offheapstore.paging;

import com.symelia.offheapstore.buffersource.BufferSource;

import java.nio.ByteBuffer;

/**
 * Reserves a fixed byte bound and hands out pages from its buffer source while they fit in it. No
 * page may be larger than the maximum chunk size. The buffers themselves are taken as pages are
 * asked for, and the bound is given back when a page is freed.
 */
public class UpfrontAllocatingPageSource implements PageSource {

  private final BufferSource source;
  private final long maxSize;
  private final int maxChunkSize;
  private long used;

  /**
   * @param minChunkSize smallest chunk the source would split its bound into; pages here are
   *        sized by their callers, so it only has to be positive
   */
  public UpfrontAllocatingPageSource(BufferSource source, long maxSize, int maxChunkSize, int minChunkSize) {
    if (minChunkSize <= 0 || minChunkSize > maxChunkSize) {
      throw new IllegalArgumentException("Chunk sizes " + minChunkSize + ".." + maxChunkSize);
    }
    this.source = source;
    this.maxSize = maxSize;
    this.maxChunkSize = maxChunkSize;
  }

  @Override
  public Page allocate(int size, boolean thief, boolean victim) {
    if (size > maxChunkSize) {
      return null;
    }
    synchronized (this) {
      if (used + size > maxSize) {
        return null;
      }
      used += size;
    }
    ByteBuffer buffer = source.allocateBuffer(size);
    if (buffer == null) {
      synchronized (this) {
        used -= size;
      }
      return null;
    }
    return new Page(buffer, -1);
  }

  @Override
  public synchronized void free(Page page) {
    used -= page.size();
  }
}
