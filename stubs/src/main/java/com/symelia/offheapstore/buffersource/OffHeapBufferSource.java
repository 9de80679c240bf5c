/* Stand-in for the off-heap store library's OffHeapBufferSource: direct (off-heap) buffers. */
package com.symelia.offheapstore.buffersource;

import java.nio.ByteBuffer;

/**
 * Allocates direct buffers; a failed allocation gives null.
 */
public class OffHeapBufferSource implements BufferSource {

  @Override
  public ByteBuffer allocateBuffer(int size) {
    try {
      return ByteBuffer.allocateDirect(size);
    } catch (OutOfMemoryError e) {
      return null;
    }
  }
}
