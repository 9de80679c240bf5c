/* Stand-in for the off-heap store library's OffHeapBufferStorageEngine: mappings in off-heap pages. */
package com.symelia.offheapstore.storage;

import com.symelia.offheapstore.paging.Page;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.listener.StorageEngineListener;
import com.symelia.offheapstore.storage.listener.StorageEngineListeners;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.util.Factory;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each mapping, encoded by the key and value portabilities, in a page of its own taken from
 * the page source: {@code [int keyLength][int valueLength][key][value]}. The page source's refusal
 * is reported as "no room" (a null encoding), which the segment answers by evicting.
 */
public class OffHeapBufferStorageEngine<K, V> implements ListenableStorageEngine<K, V> {

  private static final int HEADER = 8;

  private final PointerSize width;
  private final PageSource source;
  private final Portability<? super K> keyPortability;
  private final Portability<? super V> valuePortability;
  private final boolean thief;
  private final boolean victim;
  private final Map<Long, Page> pages = new HashMap<Long, Page>();
  private final StorageEngineListeners<K, V> listeners = new StorageEngineListeners<K, V>();
  private long nextEncoding;
  private long occupied;
  private long allocated;

  /**
   * @param pageSize the page size a packing engine would carve pages of; here each mapping has a
   *        page sized to fit it, so it is not needed
   */
  public static <K, V> Factory<OffHeapBufferStorageEngine<K, V>> createFactory(final PointerSize width, final PageSource source,
      int pageSize, final Portability<? super K> keyPortability, final Portability<? super V> valuePortability, final boolean thief,
      final boolean victim) {
    return new Factory<OffHeapBufferStorageEngine<K, V>>() {
      @Override
      public OffHeapBufferStorageEngine<K, V> newInstance() {
        return new OffHeapBufferStorageEngine<K, V>(width, source, keyPortability, valuePortability, thief, victim);
      }
    };
  }

  public OffHeapBufferStorageEngine(PointerSize width, PageSource source, Portability<? super K> keyPortability,
      Portability<? super V> valuePortability, boolean thief, boolean victim) {
    this.width = width;
    this.source = source;
    this.keyPortability = keyPortability;
    this.valuePortability = valuePortability;
    this.thief = thief;
    this.victim = victim;
  }

  @Override
  public Long writeMapping(K key, V value, int hash, int metadata) {
    ByteBuffer binaryKey = keyPortability.encode(key);
    ByteBuffer binaryValue = valuePortability.encode(value);
    Long encoding = store(binaryKey, binaryValue);
    if (encoding != null && !listeners.isEmpty()) {
      listeners.written(key, value, readBinaryKey(encoding), readBinaryValue(encoding), hash, metadata, encoding);
    }
    return encoding;
  }

  @Override
  public Long writeBinaryMapping(ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata) {
    return store(binaryKey, binaryValue);
  }

  private Long store(ByteBuffer binaryKey, ByteBuffer binaryValue) {
    if (nextEncoding >= width.getMaxEncoding()) {
      return null;
    }
    int keyLength = binaryKey.remaining();
    int valueLength = binaryValue.remaining();
    Page page = source.allocate(HEADER + keyLength + valueLength, thief, victim);
    if (page == null) {
      return null;
    }
    ByteBuffer buffer = page.asByteBuffer().duplicate();
    buffer.clear();
    buffer.putInt(keyLength).putInt(valueLength).put(binaryKey.duplicate()).put(binaryValue.duplicate());
    long encoding = nextEncoding++;
    pages.put(encoding, page);
    occupied += HEADER + keyLength + valueLength;
    allocated += page.size();
    return encoding;
  }

  @Override
  public void freeMapping(long encoding, int hash, boolean removal) {
    ByteBuffer binaryKey = listeners.isEmpty() ? null : readBinaryKey(encoding);
    Page page = pages.remove(encoding);
    if (page == null) {
      throw new IllegalArgumentException("No mapping for encoding " + encoding);
    }
    occupied -= HEADER + page.asByteBuffer().getInt(0) + page.asByteBuffer().getInt(4);
    allocated -= page.size();
    source.free(page);
    if (binaryKey != null) {
      listeners.freed(encoding, hash, binaryKey, removal);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public V readValue(long encoding) {
    return (V) valuePortability.decode(readBinaryValue(encoding));
  }

  @Override
  @SuppressWarnings("unchecked")
  public K readKey(long encoding, int hash) {
    return (K) keyPortability.decode(readBinaryKey(encoding));
  }

  @Override
  public boolean equalsKey(Object key, long encoding) {
    return keyPortability.equals(key, readBinaryKey(encoding));
  }

  @Override
  public ByteBuffer readBinaryKey(long encoding) {
    ByteBuffer buffer = pageBuffer(encoding);
    int keyLength = buffer.getInt(0);
    buffer.position(HEADER).limit(HEADER + keyLength);
    return buffer.slice();
  }

  @Override
  public ByteBuffer readBinaryValue(long encoding) {
    ByteBuffer buffer = pageBuffer(encoding);
    int keyLength = buffer.getInt(0);
    int valueLength = buffer.getInt(4);
    buffer.position(HEADER + keyLength).limit(HEADER + keyLength + valueLength);
    return buffer.slice();
  }

  @Override
  public boolean equalsBinaryKey(ByteBuffer binaryKey, long encoding) {
    return readBinaryKey(encoding).equals(binaryKey);
  }

  private ByteBuffer pageBuffer(long encoding) {
    Page page = pages.get(encoding);
    if (page == null) {
      throw new IllegalArgumentException("No mapping for encoding " + encoding);
    }
    ByteBuffer buffer = page.asByteBuffer().duplicate();
    buffer.clear();
    return buffer;
  }

  @Override
  public void clear() {
    freeAll();
    listeners.cleared();
  }

  @Override
  public void destroy() {
    freeAll();
  }

  private void freeAll() {
    for (Page page : pages.values()) {
      source.free(page);
    }
    pages.clear();
    occupied = 0;
    allocated = 0;
  }

  @Override
  public long getAllocatedMemory() {
    return allocated;
  }

  @Override
  public long getOccupiedMemory() {
    return occupied;
  }

  @Override
  public void registerListener(StorageEngineListener<? super K, ? super V> listener) {
    listeners.register(listener);
  }

  @Override
  public String toString() {
    return "OffHeapBufferStorageEngine[mappings=" + pages.size() + ", occupied=" + occupied + ", allocated=" + allocated + "]";
  }
}
