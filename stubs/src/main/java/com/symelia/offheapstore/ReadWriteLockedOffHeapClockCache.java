/* Stand-in for the off-heap store library's ReadWriteLockedOffHeapClockCache: a locked segment with clock eviction. */
package com.symelia.offheapstore;

import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.paging.Page;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.storage.StorageEngine;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

/**
 * One segment: an open-addressing hash table, kept in a page from the table source, whose slots
 * hold each mapping's hash, metadata, clock bit and storage engine encoding. When the storage
 * engine or the table has no room, entries are evicted by a clock sweep that skips pinned ones.
 * All access goes through one read/write lock.
 */
public class ReadWriteLockedOffHeapClockCache<K, V> extends AbstractMap<K, V> implements PinnableSegment<K, V> {

  private static final int SLOT = 24;
  private static final int STATUS = 0;
  private static final int HASH = 4;
  private static final int META = 8;
  private static final int CLOCK = 12;
  private static final int ENCODING = 16;
  private static final int EMPTY = 0;
  private static final int USED = 1;
  private static final int REMOVED = 2;
  private static final int MIN_CAPACITY = 16;

  protected final StorageEngine<? super K, ? super V> storageEngine;
  private final PageSource tableSource;
  private final boolean tableAllocationsSteal;
  private final int initialTableSize;
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private Page tablePage;
  private ByteBuffer table;
  private int capacity;
  private int used;
  private int removedSlots;
  private int hand;

  public ReadWriteLockedOffHeapClockCache(PageSource tableSource, StorageEngine<? super K, ? super V> storageEngine, int tableSize) {
    this(tableSource, false, storageEngine, tableSize);
  }

  /**
   * @param tableAllocationsSteal whether table pages may be taken from other users of the source
   */
  public ReadWriteLockedOffHeapClockCache(PageSource tableSource, boolean tableAllocationsSteal,
      StorageEngine<? super K, ? super V> storageEngine, int tableSize) {
    this(tableSource, tableAllocationsSteal, storageEngine, tableSize, true);
  }

  /**
   * @param allocateTable false to leave the table unallocated until the first write or until a
   *        subclass installs recovered mappings
   */
  protected ReadWriteLockedOffHeapClockCache(PageSource tableSource, boolean tableAllocationsSteal,
      StorageEngine<? super K, ? super V> storageEngine, int tableSize, boolean allocateTable) {
    this.tableSource = tableSource;
    this.tableAllocationsSteal = tableAllocationsSteal;
    this.storageEngine = storageEngine;
    this.initialTableSize = tableSize;
    if (allocateTable && !resize(capacityFor(tableSize))) {
      throw new IllegalArgumentException("Initial table allocation failed.\nInitial Table Size (slots) : " + tableSize);
    }
  }

  public Lock readLock() {
    return lock.readLock();
  }

  public Lock writeLock() {
    return lock.writeLock();
  }

  @Override
  public ReentrantReadWriteLock getReadWriteLock() {
    return lock;
  }

  @Override
  @SuppressWarnings("unchecked")
  public V get(Object key) {
    return locked(readLock(), () -> {
      int slot = find(key, key.hashCode());
      if (slot < 0) {
        return null;
      }
      table.putInt(slot * SLOT + CLOCK, 1);
      return (V) storageEngine.readValue(encodingAt(slot));
    });
  }

  @Override
  public boolean containsKey(Object key) {
    return locked(readLock(), () -> find(key, key.hashCode()) >= 0);
  }

  @Override
  public V put(K key, V value) {
    return put(key, value, 0);
  }

  @Override
  public V put(K key, V value, int metadata) {
    return locked(writeLock(), () -> internalPut(key, value, metadata, true));
  }

  @Override
  public V fill(K key, V value) {
    return locked(writeLock(), () -> internalPut(key, value, 0, false));
  }

  @SuppressWarnings("unchecked")
  private V internalPut(K key, V value, int metadata, boolean evict) {
    int hash = key.hashCode();
    Long encoding;
    while ((encoding = storageEngine.writeMapping(key, value, hash, metadata)) == null) {
      if (evict) {
        storageEngineFailure(key);
      } else {
        int slot = find(key, hash);
        if (slot >= 0) {
          removeAt(slot, true);
        }
        return null;
      }
    }
    int slot = find(key, hash);
    if (slot >= 0) {
      long old = encodingAt(slot);
      V oldValue = (V) storageEngine.readValue(old);
      writeSlot(slot, hash, metadata, encoding);
      storageEngine.freeMapping(old, hash, false);
      return oldValue;
    }
    insert(hash, metadata, encoding);
    return null;
  }

  private void insert(int hash, int metadata, long encoding) {
    int slot;
    try {
      slot = reserveSlot(hash);
    } catch (RuntimeException e) {
      storageEngine.freeMapping(encoding, hash, true);
      throw e;
    }
    if (table.getInt(slot * SLOT + STATUS) == REMOVED) {
      removedSlots--;
    }
    writeSlot(slot, hash, metadata, encoding);
    used++;
    added(slot);
  }

  private void writeSlot(int slot, int hash, int metadata, long encoding) {
    int base = slot * SLOT;
    table.putInt(base + STATUS, USED);
    table.putInt(base + HASH, hash);
    table.putInt(base + META, metadata);
    table.putInt(base + CLOCK, 1);
    table.putLong(base + ENCODING, encoding);
  }

  @Override
  public void installBinaryMapping(int hash, ByteBuffer binaryKey, ByteBuffer binaryValue, int metadata) {
    locked(writeLock(), () -> {
      Long encoding;
      while ((encoding = storageEngine.writeBinaryMapping(binaryKey, binaryValue, hash, metadata)) == null) {
        storageEngineFailure(binaryKey);
      }
      int slot = findBinary(binaryKey, hash);
      if (slot >= 0) {
        long old = encodingAt(slot);
        writeSlot(slot, hash, metadata, encoding);
        storageEngine.freeMapping(old, hash, false);
      } else {
        insert(hash, metadata, encoding);
      }
    });
  }

  @Override
  @SuppressWarnings("unchecked")
  public V remove(Object key) {
    return locked(writeLock(), () -> {
      int slot = find(key, key.hashCode());
      if (slot < 0) {
        return null;
      }
      V old = (V) storageEngine.readValue(encodingAt(slot));
      removeAt(slot, true);
      return old;
    });
  }

  @Override
  public boolean remove(Object key, Object value) {
    return locked(writeLock(), () -> {
      V current = get(key);
      if (current != null && current.equals(value)) {
        remove(key);
        return true;
      }
      return false;
    });
  }

  @Override
  public V replace(K key, V value) {
    return locked(writeLock(), () -> containsKey(key) ? put(key, value) : null);
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    return locked(writeLock(), () -> {
      V current = get(key);
      if (current != null && current.equals(oldValue)) {
        put(key, newValue);
        return true;
      }
      return false;
    });
  }

  @Override
  public V putIfAbsent(K key, V value) {
    return locked(writeLock(), () -> {
      V current = get(key);
      if (current == null) {
        put(key, value);
      }
      return current;
    });
  }

  @Override
  public int size() {
    return locked(readLock(), () -> used);
  }

  @Override
  public long getSize() {
    return size();
  }

  @Override
  public void clear() {
    locked(writeLock(), () -> {
      for (int i = 0; i < capacity; i++) {
        if (table.getInt(i * SLOT + STATUS) == USED) {
          removeAt(i, true);
        }
      }
      storageEngine.clear();
      for (int i = 0; i < capacity; i++) {
        table.putInt(i * SLOT + STATUS, EMPTY);
      }
      removedSlots = 0;
    });
  }

  /**
   * A snapshot of the mappings, taken under the read lock.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Set<Map.Entry<K, V>> entrySet() {
    return locked(readLock(), () -> {
      Map<K, V> copy = new LinkedHashMap<K, V>();
      for (int i = 0; i < capacity; i++) {
        if (table.getInt(i * SLOT + STATUS) == USED) {
          long encoding = encodingAt(i);
          copy.put((K) storageEngine.readKey(encoding, hashAt(i)), (V) storageEngine.readValue(encoding));
        }
      }
      return copy.entrySet();
    });
  }

  @Override
  public Integer getMetadata(Object key, int mask) {
    return locked(readLock(), () -> {
      int slot = find(key, key.hashCode());
      return slot < 0 ? null : table.getInt(slot * SLOT + META) & mask;
    });
  }

  @Override
  public Integer getAndSetMetadata(Object key, int mask, int values) {
    return locked(writeLock(), () -> {
      int slot = find(key, key.hashCode());
      if (slot < 0) {
        return null;
      }
      int metadata = table.getInt(slot * SLOT + META);
      table.putInt(slot * SLOT + META, (metadata & ~mask) | (values & mask));
      return metadata & mask;
    });
  }

  /**
   * Evicts the entry at a table index. With {@code shrink} the table is halved when it has become
   * sparse.
   */
  public boolean evict(int index, boolean shrink) {
    return locked(writeLock(), () -> {
      if (index < 0 || index >= capacity || table.getInt(index * SLOT + STATUS) != USED) {
        return false;
      }
      removeAt(index, true);
      if (shrink && capacity > capacityFor(initialTableSize) && used < capacity / 8) {
        resize(capacity / 2);
      }
      return true;
    });
  }

  @Override
  public boolean shrink() {
    return locked(writeLock(), () -> {
      int index = getEvictionIndex();
      return index >= 0 && evict(index, true);
    });
  }

  /**
   * The next entry the clock picks: the first unpinned entry whose reference bit is clear,
   * clearing set bits on the way; -1 when every entry is pinned or the segment is empty.
   */
  protected int getEvictionIndex() {
    if (used == 0) {
      return -1;
    }
    for (int n = 0; n < 2 * capacity; n++) {
      int i = hand;
      hand = (hand + 1) & (capacity - 1);
      int base = i * SLOT;
      if (table.getInt(base + STATUS) == USED && (table.getInt(base + META) & Metadata.PINNED) == 0) {
        if (table.getInt(base + CLOCK) != 0) {
          table.putInt(base + CLOCK, 0);
        } else {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Called when the storage engine or the table has no room: evicts one entry, or throws when
   * nothing can be evicted.
   */
  protected void storageEngineFailure(Object failure) {
    int index = getEvictionIndex();
    if (index < 0) {
      throw new OversizeMappingException("Storage Engine and Eviction Failed - Everything Pinned (" + used + " mappings)\n"
          + "Storage Engine : " + storageEngine);
    }
    evict(index, false);
  }

  @SuppressWarnings("unchecked")
  protected V getAtTableOffset(int index) {
    return table.getInt(index * SLOT + STATUS) == USED ? (V) storageEngine.readValue(encodingAt(index)) : null;
  }

  @SuppressWarnings("unchecked")
  protected K getKeyAtTableOffset(int index) {
    return table.getInt(index * SLOT + STATUS) == USED ? (K) storageEngine.readKey(encodingAt(index), hashAt(index)) : null;
  }

  /**
   * Called under the write lock after a mapping was added at a table index.
   */
  protected void added(int index) {
  }

  /**
   * Called under the write lock after the mapping at a table index was removed or evicted.
   */
  protected void removed(int index) {
  }

  @Override
  public long getAllocatedMemory() {
    return locked(readLock(), () -> storageEngine.getAllocatedMemory() + (tablePage == null ? 0 : tablePage.size()));
  }

  @Override
  public long getOccupiedMemory() {
    return locked(readLock(), () -> storageEngine.getOccupiedMemory());
  }

  @Override
  public void destroy() {
    locked(writeLock(), () -> {
      storageEngine.destroy();
      if (tablePage != null) {
        tableSource.free(tablePage);
      }
      tablePage = null;
      table = null;
      capacity = 0;
      used = 0;
      removedSlots = 0;
    });
  }

  /**
   * Number of table slots; with {@link #isUsedAt}, {@link #hashAt}, {@link #metadataAt} and
   * {@link #encodingAt} lets a subclass write the table out.
   */
  protected int getTableCapacity() {
    return capacity;
  }

  protected boolean isUsedAt(int index) {
    return table.getInt(index * SLOT + STATUS) == USED;
  }

  protected int hashAt(int index) {
    return table.getInt(index * SLOT + HASH);
  }

  protected int metadataAt(int index) {
    return table.getInt(index * SLOT + META);
  }

  protected long encodingAt(int index) {
    return table.getLong(index * SLOT + ENCODING);
  }

  /**
   * Adds a mapping already held by the storage engine (one recovered from disk).
   */
  protected void installEncoding(int hash, int metadata, long encoding) {
    locked(writeLock(), () -> {
      if (capacity == 0) {
        resize(capacityFor(initialTableSize));
      }
      insert(hash, metadata, encoding);
    });
  }

  private void removeAt(int slot, boolean removal) {
    long encoding = encodingAt(slot);
    int hash = hashAt(slot);
    table.putInt(slot * SLOT + STATUS, REMOVED);
    used--;
    removedSlots++;
    storageEngine.freeMapping(encoding, hash, removal);
    removed(slot);
  }

  private int find(Object key, int hash) {
    return probe(hash, i -> storageEngine.equalsKey(key, encodingAt(i)));
  }

  private int findBinary(ByteBuffer binaryKey, int hash) {
    return probe(hash, i -> storageEngine.equalsBinaryKey(binaryKey, encodingAt(i)));
  }

  /**
   * The used slot on the probe path of {@code hash} whose key {@code matches}, or -1.
   */
  private int probe(int hash, IntPredicate matches) {
    int mask = capacity - 1;
    int i = spread(hash) & mask;
    for (int n = 0; n < capacity; n++, i = (i + 1) & mask) {
      int status = table.getInt(i * SLOT + STATUS);
      if (status == EMPTY) {
        return -1;
      } else if (status == USED && hashAt(i) == hash && matches.test(i)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A free slot on the probe path of {@code hash}, growing the table past three-quarters full and
   * evicting when it can neither grow nor find a free slot.
   */
  private int reserveSlot(int hash) {
    while (true) {
      if (capacity == 0) {
        resize(capacityFor(initialTableSize));
      } else if ((used + removedSlots + 1) * 4 > capacity * 3) {
        resize(used * 2 + 2 > capacity ? capacity * 2 : capacity);
      }
      if (capacity > 0) {
        int mask = capacity - 1;
        int i = spread(hash) & mask;
        for (int n = 0; n < capacity; n++, i = (i + 1) & mask) {
          if (table.getInt(i * SLOT + STATUS) != USED) {
            return i;
          }
        }
      }
      storageEngineFailure(null);
    }
  }

  /**
   * Moves the table into a new page of {@code newCapacity} slots; false when the table source
   * refuses the page.
   */
  private boolean resize(int newCapacity) {
    Page page = tableSource.allocate(newCapacity * SLOT, tableAllocationsSteal, false);
    if (page == null) {
      return false;
    }
    ByteBuffer newTable = page.asByteBuffer().duplicate();
    newTable.clear();
    for (int i = 0; i < newCapacity * SLOT; i += 4) {
      newTable.putInt(i, 0);
    }
    int mask = newCapacity - 1;
    for (int i = 0; i < capacity; i++) {
      int base = i * SLOT;
      if (table.getInt(base + STATUS) == USED) {
        int j = spread(table.getInt(base + HASH)) & mask;
        while (newTable.getInt(j * SLOT + STATUS) == USED) {
          j = (j + 1) & mask;
        }
        for (int k = 0; k < SLOT; k += 4) {
          newTable.putInt(j * SLOT + k, table.getInt(base + k));
        }
      }
    }
    if (tablePage != null) {
      tableSource.free(tablePage);
    }
    tablePage = page;
    table = newTable;
    capacity = newCapacity;
    removedSlots = 0;
    hand = 0;
    return true;
  }

  private static <T> T locked(Lock l, Supplier<T> action) {
    l.lock();
    try {
      return action.get();
    } finally {
      l.unlock();
    }
  }

  private static void locked(Lock l, Runnable action) {
    locked(l, () -> {
      action.run();
      return null;
    });
  }

  private static int capacityFor(int size) {
    int capacity = MIN_CAPACITY;
    while (capacity < size) {
      capacity <<= 1;
    }
    return capacity;
  }

  private static int spread(int hash) {
    int h = hash;
    h += (h << 15) ^ 0xffffcd7d;
    h ^= (h >>> 10);
    h += (h << 3);
    h ^= (h >>> 6);
    h += (h << 2) + (h << 14);
    return h ^ (h >>> 16);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[size=" + used + ", table slots=" + capacity + ", " + storageEngine + "]";
  }
}
