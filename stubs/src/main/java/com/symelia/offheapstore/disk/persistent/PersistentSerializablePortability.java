/* Stand-in for the off-heap store library's PersistentSerializablePortability: a class table kept on disk. */
package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * A {@link SerializablePortability} whose class descriptor table is written with the persistent
 * data and read back with it, so old encodings still decode.
 */
public class PersistentSerializablePortability extends SerializablePortability implements PersistentPortability<Serializable> {

  public PersistentSerializablePortability() {
    super();
  }

  public PersistentSerializablePortability(ClassLoader loader) {
    super(loader);
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }

  @Override
  public void persist(ObjectOutput output) throws IOException {
    Map<Integer, ObjectStreamClass> mappings = new TreeMap<Integer, ObjectStreamClass>(getMappings());
    output.writeInt(mappings.size());
    for (Map.Entry<Integer, ObjectStreamClass> e : mappings.entrySet()) {
      output.writeInt(e.getKey());
      output.writeObject(e.getValue());
    }
  }

  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    int count = input.readInt();
    for (int i = 0; i < count; i++) {
      int rep = input.readInt();
      try {
        addMapping(rep, (ObjectStreamClass) input.readObject());
      } catch (ClassNotFoundException e) {
        throw new IOException(e);
      }
    }
  }
}
