/* Stand-in for the off-heap store library's Portability: how objects become bytes and back. */
package com.symelia.offheapstore.storage.portability;

import java.nio.ByteBuffer;

/**
 * Encodes objects of one type into buffers and decodes them back.
 */
public interface Portability<T> {

  ByteBuffer encode(T object);

  T decode(ByteBuffer buffer);

  /**
   * Whether {@code object} equals the object encoded in {@code buffer}.
   */
  boolean equals(Object object, ByteBuffer buffer);
}
