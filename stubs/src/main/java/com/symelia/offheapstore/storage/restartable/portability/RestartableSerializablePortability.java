/* Stand-in for the off-heap store library's RestartableSerializablePortability: a class table kept in a restart store. */
package com.symelia.offheapstore.storage.restartable.portability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.TransactionException;
import com.symelia.frs.object.RestartableObject;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
import com.symelia.offheapstore.util.ByteBufferInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;

/**
 * A {@link SerializablePortability} whose class descriptor table is logged to a restart store as
 * it grows and replayed from it at startup, so encodings written before a restart still decode.
 * Log entries: key {@code [int index]}, value the serialized descriptor.
 */
public class RestartableSerializablePortability<I> extends SerializablePortability implements RestartableObject<I, ByteBuffer, ByteBuffer> {

  private final I id;
  private final RestartStore<I, ByteBuffer, ByteBuffer> store;
  private final boolean synchronous;
  private final ClassLoader loader;

  public RestartableSerializablePortability(I id, RestartStore<I, ByteBuffer, ByteBuffer> store, boolean synchronous, ClassLoader loader) {
    super(loader);
    this.id = id;
    this.store = store;
    this.synchronous = synchronous;
    this.loader = loader;
  }

  @Override
  public I getId() {
    return id;
  }

  @Override
  protected void addedMapping(int rep, ObjectStreamClass descriptor) {
    ByteBuffer key = ByteBuffer.allocate(4);
    key.putInt(0, rep);
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream oout = new ObjectOutputStream(bout);
      oout.writeObject(descriptor);
      oout.close();
      store.beginTransaction(synchronous).put(id, key, ByteBuffer.wrap(bout.toByteArray())).commit();
    } catch (IOException e) {
      throw new IllegalStateException("Failed to encode class descriptor " + descriptor, e);
    } catch (TransactionException e) {
      throw new IllegalStateException("Failed to log class descriptor " + descriptor, e);
    }
  }

  @Override
  public void replayPut(ByteBuffer key, ByteBuffer value) {
    try {
      ObjectInputStream oin = new ObjectInputStream(new ByteBufferInputStream(value.duplicate())) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass descriptor) throws IOException, ClassNotFoundException {
          if (loader != null) {
            try {
              return Class.forName(descriptor.getName(), false, loader);
            } catch (ClassNotFoundException e) {
              // fall back to the default resolution below
            }
          }
          return super.resolveClass(descriptor);
        }
      };
      try {
        addMapping(key.getInt(key.position()), (ObjectStreamClass) oin.readObject());
      } finally {
        oin.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Failed to read a logged class descriptor", e);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Failed to read a logged class descriptor", e);
    }
  }
}
