/* Stand-in for the off-heap store library's ConcurrentOffHeapClockCache: keys striped over clock cache segments. */
package com.symelia.offheapstore.concurrent;

import com.symelia.offheapstore.Metadata;
import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.eviction.EvictionListener;
import com.symelia.offheapstore.eviction.EvictionListeningReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A concurrent map whose keys are spread by hash over a power-of-two number of segments made by a
 * factory; each segment has its own lock, storage and clock eviction.
 */
public class ConcurrentOffHeapClockCache<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

  private static final int DEFAULT_CONCURRENCY = 16;
  private static final int DEFAULT_TABLE_SIZE = 128;

  private final Segment<K, V>[] segments;
  private final int segmentShift;
  private final AtomicInteger shrinkIndex = new AtomicInteger();

  /**
   * Segments that hand their evictions to {@code listener}, each with its own storage engine.
   */
  public ConcurrentOffHeapClockCache(final PageSource tableSource, final Factory<? extends StorageEngine<? super K, ? super V>> storageEngineFactory,
      final EvictionListener<K, V> listener) {
    this(new Factory<Segment<K, V>>() {
      @Override
      public Segment<K, V> newInstance() {
        return new EvictionListeningReadWriteLockedOffHeapClockCache<K, V>(listener, tableSource, storageEngineFactory.newInstance(),
            DEFAULT_TABLE_SIZE);
      }
    }, DEFAULT_CONCURRENCY);
  }

  @SuppressWarnings("unchecked")
  public ConcurrentOffHeapClockCache(Factory<? extends Segment<K, V>> segmentFactory, int concurrency) {
    int count = 1;
    int shift = 0;
    while (count < concurrency) {
      count <<= 1;
      shift++;
    }
    this.segmentShift = 32 - shift;
    this.segments = new Segment[count];
    try {
      for (int i = 0; i < count; i++) {
        segments[i] = segmentFactory.newInstance();
      }
    } catch (RuntimeException e) {
      for (Segment<K, V> s : segments) {
        if (s != null) {
          s.destroy();
        }
      }
      throw e;
    }
  }

  public int getConcurrency() {
    return segments.length;
  }

  /**
   * Index of the segment holding {@code key}.
   */
  public int getIndexFor(Object key) {
    return indexFor(key.hashCode());
  }

  private int indexFor(int hash) {
    if (segments.length == 1) {
      return 0;
    }
    int h = hash * 0x9E3779B9;
    return (h ^ (h >>> 16)) >>> segmentShift;
  }

  protected Segment<K, V> segmentFor(Object key) {
    return segments[getIndexFor(key)];
  }

  protected Segment<K, V> segmentFor(int hash) {
    return segments[indexFor(hash)];
  }

  protected List<Segment<K, V>> getSegments() {
    return Collections.unmodifiableList(Arrays.asList(segments));
  }

  public ReentrantReadWriteLock getLock(Object key) {
    return segmentFor(key).getReadWriteLock();
  }

  @Override
  public V get(Object key) {
    return key == null ? null : segmentFor(key).get(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return key != null && segmentFor(key).containsKey(key);
  }

  /**
   * When the key's segment has no room and nothing of its own to evict, other segments evict one
   * entry at a time to free pages of the shared source, until the put fits or none has any left.
   */
  @Override
  public V put(K key, V value) {
    while (true) {
      try {
        return segmentFor(key).put(key, value);
      } catch (OversizeMappingException e) {
        if (!shrink()) {
          throw e;
        }
      }
    }
  }

  public V put(K key, V value, int metadata) {
    return segmentFor(key).put(key, value, metadata);
  }

  @Override
  public V remove(Object key) {
    return key == null ? null : segmentFor(key).remove(key);
  }

  @Override
  public boolean remove(Object key, Object value) {
    return key != null && segmentFor(key).remove(key, value);
  }

  @Override
  public V putIfAbsent(K key, V value) {
    return segmentFor(key).putIfAbsent(key, value);
  }

  @Override
  public V replace(K key, V value) {
    return segmentFor(key).replace(key, value);
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    return segmentFor(key).replace(key, oldValue, newValue);
  }

  public V putPinned(K key, V value) {
    return put(key, value, Metadata.PINNED);
  }

  /**
   * Reads the value and pins its entry, under the segment's write lock.
   */
  public V getAndPin(K key) {
    Segment<K, V> segment = segmentFor(key);
    Lock l = segment.getReadWriteLock().writeLock();
    l.lock();
    try {
      V value = segment.get(key);
      if (value != null) {
        segment.getAndSetMetadata(key, Metadata.PINNED, Metadata.PINNED);
      }
      return value;
    } finally {
      l.unlock();
    }
  }

  /**
   * Clears the pin of the key's entry; false when the key is not mapped.
   */
  public boolean unpin(K key) {
    return updateMetadata(key, Metadata.PINNED, 0);
  }

  public boolean isPinned(Object key) {
    Integer pinned = key == null ? null : segmentFor(key).getMetadata(key, Metadata.PINNED);
    return pinned != null && pinned == Metadata.PINNED;
  }

  /**
   * Sets the metadata bits in {@code mask} to those of {@code values}; false when the key is not
   * mapped.
   */
  public boolean updateMetadata(K key, int mask, int values) {
    return segmentFor(key).getAndSetMetadata(key, mask, values) != null;
  }

  /**
   * Stores an encoded mapping (as read back from a storage engine) in the segment for its hash.
   */
  public void installBinaryMapping(int hash, ByteBuffer binaryKey, ByteBuffer binaryValue, int metadata) {
    segmentFor(hash).installBinaryMapping(hash, binaryKey, binaryValue, metadata);
  }

  @Override
  public int size() {
    long size = getSize();
    return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
  }

  public long getSize() {
    long size = 0;
    for (Segment<K, V> s : segments) {
      size += s.getSize();
    }
    return size;
  }

  @Override
  public void clear() {
    for (Segment<K, V> s : segments) {
      s.clear();
    }
  }

  /**
   * A snapshot of all segments, each taken under its read lock.
   */
  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
    for (Segment<K, V> s : segments) {
      entries.addAll(s.entrySet());
    }
    return entries;
  }

  @Override
  public Set<K> keySet() {
    Set<K> keys = new LinkedHashSet<K>();
    for (Segment<K, V> s : segments) {
      keys.addAll(s.keySet());
    }
    return keys;
  }

  /**
   * Evicts one entry from the next segment, in turn, that has one to give.
   */
  public boolean shrink() {
    return shrink(-1, false);
  }

  /**
   * Evicts one entry from each segment other than the one for {@code excludedHash}; true if any.
   */
  public boolean shrinkOthers(int excludedHash) {
    return shrinkOthers(excludedHash, false);
  }

  /**
   * Like {@link #shrink()}, skipping segments whose lock is busy.
   */
  public boolean tryShrink() {
    return shrink(-1, true);
  }

  /**
   * Like {@link #shrinkOthers(int)}, skipping segments whose lock is busy.
   */
  public boolean tryShrinkOthers(int excludedHash) {
    return shrinkOthers(excludedHash, true);
  }

  private boolean shrink(int excluded, boolean tryLock) {
    int start = shrinkIndex.getAndIncrement();
    for (int n = 0; n < segments.length; n++) {
      int i = Math.abs((start + n) % segments.length);
      if (i != excluded && shrinkSegment(segments[i], tryLock)) {
        return true;
      }
    }
    return false;
  }

  private boolean shrinkOthers(int excludedHash, boolean tryLock) {
    int excluded = indexFor(excludedHash);
    boolean evicted = false;
    for (int i = 0; i < segments.length; i++) {
      if (i != excluded) {
        evicted |= shrinkSegment(segments[i], tryLock);
      }
    }
    return evicted;
  }

  private static boolean shrinkSegment(Segment<?, ?> segment, boolean tryLock) {
    if (!tryLock) {
      return segment.shrink();
    }
    Lock l = segment.getReadWriteLock().writeLock();
    if (!l.tryLock()) {
      return false;
    }
    try {
      return segment.shrink();
    } finally {
      l.unlock();
    }
  }

  public long getAllocatedMemory() {
    long total = 0;
    for (Segment<K, V> s : segments) {
      total += s.getAllocatedMemory();
    }
    return total;
  }

  public long getOccupiedMemory() {
    long total = 0;
    for (Segment<K, V> s : segments) {
      total += s.getOccupiedMemory();
    }
    return total;
  }

  /**
   * Frees every segment's table and storage.
   */
  public void destroy() {
    for (Segment<K, V> s : segments) {
      s.destroy();
    }
  }
}
