/* Stand-in for the off-heap store library's RestartableStorageEngine: a storage engine that logs to a restart store. */
package com.symelia.offheapstore.storage.restartable;

import com.symelia.frs.RestartStore;
import com.symelia.frs.TransactionException;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.listener.StorageEngineListener;
import com.symelia.offheapstore.storage.listener.StorageEngineListeners;
import com.symelia.offheapstore.util.Factory;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * Wraps a storage engine of {@link LinkedNode}s and logs each new mapping and each removal to the
 * restart store under one identifier: the log key is {@code [int hash][binary key]}, the log value
 * the delegate's binary value. Binary writes are replays from that log (see
 * {@link OffHeapObjectManagerStripe}): they are not logged again and reach recovery listeners.
 * Replacing a mapping logs only the new one; destroying the engine logs nothing, so the data
 * outlives it.
 */
public class RestartableStorageEngine<S extends StorageEngine<K, LinkedNode<V>>, I, K, V> implements ListenableStorageEngine<K, V> {

  private final I identifier;
  private final RestartStore<I, ByteBuffer, ByteBuffer> transactionSource;
  private final S delegate;
  private final boolean synchronous;
  private final StorageEngineListeners<K, V> listeners = new StorageEngineListeners<K, V>();

  public static <S extends StorageEngine<K, LinkedNode<V>>, I, K, V> Factory<RestartableStorageEngine<S, I, K, V>> createFactory(
      final I identifier, final RestartStore<I, ByteBuffer, ByteBuffer> transactionSource, final Factory<? extends S> delegateFactory,
      final boolean synchronous) {
    return new Factory<RestartableStorageEngine<S, I, K, V>>() {
      @Override
      public RestartableStorageEngine<S, I, K, V> newInstance() {
        return new RestartableStorageEngine<S, I, K, V>(identifier, transactionSource, delegateFactory.newInstance(), synchronous);
      }
    };
  }

  public RestartableStorageEngine(I identifier, RestartStore<I, ByteBuffer, ByteBuffer> transactionSource, S delegate, boolean synchronous) {
    this.identifier = identifier;
    this.transactionSource = transactionSource;
    this.delegate = delegate;
    this.synchronous = synchronous;
  }

  @Override
  public Long writeMapping(K key, V value, int hash, int metadata) {
    Long encoding = delegate.writeMapping(key, new LinkedNode<V>(value, metadata), hash, metadata);
    if (encoding == null) {
      return null;
    }
    ByteBuffer binaryKey = delegate.readBinaryKey(encoding);
    ByteBuffer binaryValue = delegate.readBinaryValue(encoding);
    try {
      transactionSource.beginTransaction(synchronous).put(identifier, logKey(hash, binaryKey), binaryValue).commit();
    } catch (TransactionException e) {
      delegate.freeMapping(encoding, hash, true);
      throw new IllegalStateException("Failed to log a put to the restart store", e);
    }
    listeners.written(key, value, binaryKey, binaryValue, hash, metadata, encoding);
    return encoding;
  }

  @Override
  public Long writeBinaryMapping(ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata) {
    final Long encoding = delegate.writeBinaryMapping(binaryKey, binaryValue, hash, metadata);
    if (encoding != null) {
      listeners.recovered(new Callable<K>() {
        @Override
        public K call() {
          return delegate.readKey(encoding, hash);
        }
      }, new Callable<V>() {
        @Override
        public V call() {
          return readValue(encoding);
        }
      }, binaryKey, binaryValue, hash, metadata, encoding);
    }
    return encoding;
  }

  @Override
  public void freeMapping(long encoding, int hash, boolean removal) {
    ByteBuffer binaryKey = delegate.readBinaryKey(encoding);
    if (removal) {
      try {
        transactionSource.beginTransaction(synchronous).remove(identifier, logKey(hash, binaryKey)).commit();
      } catch (TransactionException e) {
        throw new IllegalStateException("Failed to log a removal to the restart store", e);
      }
    }
    delegate.freeMapping(encoding, hash, removal);
    listeners.freed(encoding, hash, binaryKey, removal);
  }

  @Override
  public V readValue(long encoding) {
    return delegate.readValue(encoding).getValue();
  }

  @Override
  public K readKey(long encoding, int hash) {
    return delegate.readKey(encoding, hash);
  }

  @Override
  public boolean equalsKey(Object key, long encoding) {
    return delegate.equalsKey(key, encoding);
  }

  @Override
  public ByteBuffer readBinaryKey(long encoding) {
    return delegate.readBinaryKey(encoding);
  }

  @Override
  public ByteBuffer readBinaryValue(long encoding) {
    return delegate.readBinaryValue(encoding);
  }

  @Override
  public boolean equalsBinaryKey(ByteBuffer binaryKey, long encoding) {
    return delegate.equalsBinaryKey(binaryKey, encoding);
  }

  @Override
  public void clear() {
    delegate.clear();
    listeners.cleared();
  }

  @Override
  public long getAllocatedMemory() {
    return delegate.getAllocatedMemory();
  }

  @Override
  public long getOccupiedMemory() {
    return delegate.getOccupiedMemory();
  }

  @Override
  public void destroy() {
    delegate.destroy();
  }

  @Override
  public void registerListener(StorageEngineListener<? super K, ? super V> listener) {
    listeners.register(listener);
  }

  static ByteBuffer logKey(int hash, ByteBuffer binaryKey) {
    ByteBuffer key = ByteBuffer.allocate(4 + binaryKey.remaining());
    key.putInt(hash).put(binaryKey.duplicate()).flip();
    return key;
  }

  static int hashOf(ByteBuffer logKey) {
    return logKey.getInt(logKey.position());
  }

  static ByteBuffer binaryKeyOf(ByteBuffer logKey) {
    ByteBuffer key = logKey.duplicate();
    key.position(key.position() + 4);
    return key.slice();
  }

  @Override
  public String toString() {
    return "RestartableStorageEngine[" + delegate + "]";
  }
}
