/* Stand-in helper of the off-heap store library: what its off-heap and file-backed storage engines share. */
package com.symelia.offheapstore.storage;

import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.listener.StorageEngineListener;
import com.symelia.offheapstore.storage.listener.StorageEngineListeners;
import com.symelia.offheapstore.storage.portability.Portability;

import java.nio.ByteBuffer;

/**
 * Keeps each mapping, encoded by the key and value portabilities, as one record
 * {@code [int keyLength][int valueLength][key][value]} that a subclass stores and finds by
 * encoding; tells the registered listeners of each change.
 */
public abstract class RecordStorageEngine<K, V> implements ListenableStorageEngine<K, V> {

  protected static final int HEADER = 8;

  private final Portability<? super K> keyPortability;
  private final Portability<? super V> valuePortability;
  protected final StorageEngineListeners<K, V> listeners = new StorageEngineListeners<K, V>();

  protected RecordStorageEngine(Portability<? super K> keyPortability, Portability<? super V> valuePortability) {
    this.keyPortability = keyPortability;
    this.valuePortability = valuePortability;
  }

  /**
   * Stores a record as made by {@link #writeBinaryMapping}; its encoding, or null when there is no room.
   */
  protected abstract Long store(ByteBuffer record);

  /**
   * The record of a mapping from index 0, in a buffer of the caller's own.
   */
  protected abstract ByteBuffer record(long encoding);

  /**
   * Frees the record of a mapping.
   */
  protected abstract void free(long encoding);

  @Override
  public Long writeMapping(K key, V value, int hash, int metadata) {
    ByteBuffer binaryKey = keyPortability.encode(key);
    ByteBuffer binaryValue = valuePortability.encode(value);
    Long encoding = writeBinaryMapping(binaryKey, binaryValue, hash, metadata);
    if (encoding != null && !listeners.isEmpty()) {
      listeners.written(key, value, binaryKey, binaryValue, hash, metadata, encoding);
    }
    return encoding;
  }

  @Override
  public Long writeBinaryMapping(ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata) {
    ByteBuffer record = ByteBuffer.allocate(HEADER + binaryKey.remaining() + binaryValue.remaining());
    record.putInt(binaryKey.remaining()).putInt(binaryValue.remaining()).put(binaryKey.duplicate()).put(binaryValue.duplicate()).flip();
    return store(record);
  }

  @Override
  public void freeMapping(long encoding, int hash, boolean removal) {
    ByteBuffer binaryKey = listeners.isEmpty() ? null : readBinaryKey(encoding);
    free(encoding);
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
    ByteBuffer record = record(encoding);
    record.position(HEADER).limit(HEADER + record.getInt(0));
    return record.slice();
  }

  @Override
  public ByteBuffer readBinaryValue(long encoding) {
    ByteBuffer record = record(encoding);
    int keyLength = record.getInt(0);
    record.position(HEADER + keyLength).limit(HEADER + keyLength + record.getInt(4));
    return record.slice();
  }

  @Override
  public boolean equalsBinaryKey(ByteBuffer binaryKey, long encoding) {
    return readBinaryKey(encoding).equals(binaryKey);
  }

  /**
   * Frees every mapping, as {@link #destroy} does, and tells the listeners.
   */
  @Override
  public void clear() {
    destroy();
    listeners.cleared();
  }

  @Override
  public void registerListener(StorageEngineListener<? super K, ? super V> listener) {
    listeners.register(listener);
  }
}
