/* Stand-in for the off-heap store library's SerializablePortability: Java serialization with a class table. */
package com.symelia.offheapstore.storage.portability;

import com.symelia.offheapstore.util.ByteBufferInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Encodes objects with Java serialization, writing each class descriptor as an int index into a
 * table kept by this portability, so encodings stay short. Subclasses can keep the table
 * elsewhere: {@link #addedMapping} is told of each new descriptor and {@link #addMapping} puts one
 * back.
 */
public class SerializablePortability implements Portability<Serializable> {

  private final Map<Integer, ObjectStreamClass> lookup = new ConcurrentHashMap<Integer, ObjectStreamClass>();
  private final Map<String, Integer> reverse = new ConcurrentHashMap<String, Integer>();
  private final ClassLoader loader;
  private int nextRep;

  public SerializablePortability() {
    this(null);
  }

  public SerializablePortability(ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public ByteBuffer encode(Serializable object) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream oout = new TableOutputStream(bout);
      try {
        oout.writeObject(object);
      } finally {
        oout.close();
      }
      return ByteBuffer.wrap(bout.toByteArray());
    } catch (IOException e) {
      throw new RuntimeException("Failed to encode " + object, e);
    }
  }

  @Override
  public Serializable decode(ByteBuffer buffer) {
    try {
      ObjectInputStream oin = new TableInputStream(new ByteBufferInputStream(buffer.duplicate()));
      try {
        return (Serializable) oin.readObject();
      } finally {
        oin.close();
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to decode " + buffer, e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Failed to decode " + buffer, e);
    }
  }

  @Override
  public boolean equals(Object object, ByteBuffer buffer) {
    return object.equals(decode(buffer));
  }

  /**
   * Called once for each descriptor first given an index. Does nothing here.
   */
  protected void addedMapping(int rep, ObjectStreamClass descriptor) {
  }

  /**
   * Puts back a descriptor under an index given earlier.
   */
  protected synchronized void addMapping(int rep, ObjectStreamClass descriptor) {
    lookup.put(rep, descriptor);
    reverse.put(keyOf(descriptor), rep);
    nextRep = Math.max(nextRep, rep + 1);
  }

  /**
   * The current table, index to descriptor.
   */
  protected Map<Integer, ObjectStreamClass> getMappings() {
    return lookup;
  }

  private int getRep(ObjectStreamClass descriptor) {
    Integer rep = reverse.get(keyOf(descriptor));
    if (rep != null) {
      return rep;
    }
    synchronized (this) {
      rep = reverse.get(keyOf(descriptor));
      if (rep == null) {
        rep = nextRep++;
        lookup.put(rep, descriptor);
        reverse.put(keyOf(descriptor), rep);
        addedMapping(rep, descriptor);
      }
      return rep;
    }
  }

  private static String keyOf(ObjectStreamClass descriptor) {
    return descriptor.getName() + ":" + descriptor.getSerialVersionUID();
  }

  private class TableOutputStream extends ObjectOutputStream {
    TableOutputStream(OutputStream out) throws IOException {
      super(out);
    }

    @Override
    protected void writeClassDescriptor(ObjectStreamClass descriptor) throws IOException {
      writeInt(getRep(descriptor));
    }
  }

  private class TableInputStream extends ObjectInputStream {
    TableInputStream(InputStream in) throws IOException {
      super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException {
      int rep = readInt();
      ObjectStreamClass descriptor = lookup.get(rep);
      if (descriptor == null) {
        throw new IOException("Unknown class descriptor index " + rep);
      }
      return descriptor;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass descriptor) throws IOException, ClassNotFoundException {
      ClassLoader l = loader != null ? loader : Thread.currentThread().getContextClassLoader();
      if (l != null) {
        try {
          return Class.forName(descriptor.getName(), false, l);
        } catch (ClassNotFoundException e) {
          // fall back to the default resolution below
        }
      }
      return super.resolveClass(descriptor);
    }
  }
}
