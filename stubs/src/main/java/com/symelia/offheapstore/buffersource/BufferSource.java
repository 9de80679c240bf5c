/* Stand-in for the off-heap store library's BufferSource: where page memory comes from. */
package com.symelia.offheapstore.buffersource;

import java.nio.ByteBuffer;

/**
 * Hands out buffers of a given size.
 */
public interface BufferSource {

  /**
   * Returns a buffer of {@code size} bytes, or null if the memory cannot be had.
   */
  ByteBuffer allocateBuffer(int size);
}
