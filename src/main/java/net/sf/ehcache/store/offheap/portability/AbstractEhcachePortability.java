/*
 * Gives the key and element portabilities one shared serializable delegate, plus a framing for
 * several objects in one stream. Each object is written as its encoded length followed by the
 * encoded bytes. The objects are read back in the order they were written.
 */
package net.sf.ehcache.store.offheap.portability;

import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Base of the element and key portabilities: objects are encoded by a serializable delegate and
 * written as {@code int length, bytes}.
 */
public abstract class AbstractEhcachePortability {

  private final SerializablePortability delegate;

  protected AbstractEhcachePortability(SerializablePortability delegate) {
    this.delegate = delegate;
  }

  protected SerializablePortability getDelegate() {
    return delegate;
  }

  /**
   * Each object is cast to Serializable, so anything else fails with ClassCastException. Its
   * encoding is copied through a duplicate, which leaves the delegate's buffer position untouched.
   * The length goes first so that readObjects knows how many bytes to take.
   */
  protected void writeObjects(DataOutputStream out, Object... objects) throws IOException {
    for (Object o : objects) {
      ByteBuffer encoded = delegate.encode((Serializable) o);
      byte[] bytes = new byte[encoded.remaining()];
      encoded.duplicate().get(bytes);
      out.writeInt(bytes.length);
      out.write(bytes);
    }
  }

  /**
   * Reads back {@code count} objects written by {@link #writeObjects}.
   */
  protected Serializable[] readObjects(DataInputStream in, int count) throws IOException, ClassNotFoundException {
    // count must equal the number of objects written; if the stream ends early, readFully throws
    // EOFException.
    Serializable[] objects = new Serializable[count];
    for (int i = 0; i < count; i++) {
      byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      try {
        objects[i] = delegate.decode(ByteBuffer.wrap(bytes));
      } catch (RuntimeException e) {
        // A decode failure caused by a missing class is rethrown as the checked
        // ClassNotFoundException; any other runtime failure passes through unchanged.
        if (e.getCause() instanceof ClassNotFoundException) {
          throw (ClassNotFoundException) e.getCause();
        }
        throw e;
      }
    }
    return objects;
  }
}
