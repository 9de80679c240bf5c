/* Stand-in for the off-heap store library's LinkedNodePortability: encodes a LinkedNode. */
package com.symelia.offheapstore.storage.restartable;

import com.symelia.offheapstore.storage.portability.Portability;

import java.nio.ByteBuffer;

/**
 * Encodes a {@link LinkedNode} as {@code [int metadata][value]}, the value by its own portability.
 */
public class LinkedNodePortability<V> implements Portability<LinkedNode<V>> {

  private final Portability<? super V> valuePortability;

  public LinkedNodePortability(Portability<? super V> valuePortability) {
    this.valuePortability = valuePortability;
  }

  @Override
  public ByteBuffer encode(LinkedNode<V> node) {
    ByteBuffer value = valuePortability.encode(node.getValue());
    ByteBuffer encoded = ByteBuffer.allocate(4 + value.remaining());
    encoded.putInt(node.getMetadata()).put(value).flip();
    return encoded;
  }

  @Override
  @SuppressWarnings("unchecked")
  public LinkedNode<V> decode(ByteBuffer buffer) {
    int metadata = buffer.getInt(buffer.position());
    return new LinkedNode<V>((V) valuePortability.decode(valueOf(buffer)), metadata);
  }

  @Override
  public boolean equals(Object object, ByteBuffer buffer) {
    return object instanceof LinkedNode && valuePortability.equals(((LinkedNode<?>) object).getValue(), valueOf(buffer));
  }

  static int metadataOf(ByteBuffer encoded) {
    return encoded.getInt(encoded.position());
  }

  private static ByteBuffer valueOf(ByteBuffer encoded) {
    ByteBuffer value = encoded.duplicate();
    value.position(value.position() + 4);
    return value.slice();
  }
}
