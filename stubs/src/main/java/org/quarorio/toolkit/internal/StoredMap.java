/* Stand-in for the cluster server's storage of one clustered map: an append-only log file replayed into memory. */
package org.quarorio.toolkit.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.quarorio.toolkit.internal.search.IndexedEntry;

/**
 * One clustered map: its file starts with a generation number, followed by records (put with the
 * entry's search attributes, remove, clear). Each process replays the records it has not seen; a
 * changed generation means the map was destroyed and made again, so it is read from the start.
 * Every method runs under ToolkitServer.locked.
 */
final class StoredMap {

  private static final char                      PUT     = 'P';
  private static final char                      REMOVE  = 'R';
  private static final char                      CLEAR   = 'C';

  private final File                             file;
  final Map<Object, Object>                      data    = new LinkedHashMap<Object, Object>();
  private final Map<Object, Map<String, Object>> indexed = new HashMap<Object, Map<String, Object>>();
  private long                                   generation;
  private long                                   offset;

  StoredMap(File dir, String name) {
    this.file = new File(dir, URLEncoder.encode(name, StandardCharsets.UTF_8) + ".log");
  }

  void sync() throws IOException {
    if (!file.exists()) {
      reset(0);
      return;
    }
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      long length = in.length();
      long fileGeneration = in.readLong();
      if (fileGeneration != generation) {
        reset(fileGeneration);
        offset = 8;
      }
      in.seek(offset);
      while (offset + 4 <= length) {
        int size = in.readInt();
        byte[] record = new byte[size];
        in.readFully(record);
        Object[] r = (Object[]) deserialize(record);
        apply((Character) r[0], r[1], r[2], castAttributes(r[3]));
        offset += 4 + size;
      }
    }
  }

  /**
   * Stores the entry; attributes null leave it out of the search.
   */
  void put(Object key, Object value, Map<String, Object> attributes) {
    write(PUT, key, value, attributes);
  }

  void remove(Object key) {
    write(REMOVE, key, null, null);
  }

  void clear() {
    write(CLEAR, null, null, null);
  }

  void destroy() {
    file.delete();
    reset(0);
  }

  List<IndexedEntry> indexedEntries() {
    List<IndexedEntry> entries = new ArrayList<IndexedEntry>(indexed.size());
    for (Map.Entry<Object, Map<String, Object>> e : indexed.entrySet()) {
      entries.add(new IndexedEntry(e.getKey(), data.get(e.getKey()), e.getValue()));
    }
    return entries;
  }

  private void write(char op, Object key, Object value, Map<String, Object> attributes) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(new Object[] { op, key, value, attributes });
      }
      boolean create = generation == 0;
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, !create))) {
        if (create) {
          generation = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
          out.writeLong(generation);
          offset = 8;
        }
        out.writeInt(bytes.size());
        bytes.writeTo(out);
      }
      offset += 4 + bytes.size();
    } catch (IOException e) {
      throw new UncheckedIOException("Can't store in " + file, e);
    }
    apply(op, key, value, attributes);
  }

  private void apply(char op, Object key, Object value, Map<String, Object> attributes) {
    if (op == CLEAR) {
      data.clear();
      indexed.clear();
    } else if (op == REMOVE) {
      data.remove(key);
      indexed.remove(key);
    } else {
      data.put(key, value);
      if (attributes == null) {
        indexed.remove(key);
      } else {
        indexed.put(key, attributes);
      }
    }
  }

  private void reset(long newGeneration) {
    generation = newGeneration;
    offset = 0;
    data.clear();
    indexed.clear();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> castAttributes(Object attributes) {
    return (Map<String, Object>) attributes;
  }

  private static Object deserialize(byte[] record) throws IOException {
    try (ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(record))) {
      return in.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException("A stored class is missing here", e);
    }
  }

  /**
   * Resolves stored classes through the thread's context class loader first.
   */
  private static final class ContextObjectInputStream extends ObjectInputStream {

    ContextObjectInputStream(InputStream in) throws IOException {
      super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      // Unlike the default ObjectInputStream lookup, which does not consult the thread's context
      // class loader, stored classes are looked up there first. On a miss, or with no context
      // loader, the inherited lookup runs instead, and it also resolves primitive type names such
      // as int, which Class.forName rejects.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader != null) {
        try {
          return Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException e) {
          // fall back to the default resolution below
        }
      }
      return super.resolveClass(desc);
    }
  }
}
