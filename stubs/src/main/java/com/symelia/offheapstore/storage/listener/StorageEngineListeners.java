/* Stand-in helper of the off-heap store library: the listener list a listenable engine keeps. */
package com.symelia.offheapstore.storage.listener;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The runtime and recovery listeners of one engine, and the calls that reach them.
 */
public class StorageEngineListeners<K, V> {

  private final List<RuntimeStorageEngineListener<? super K, ? super V>> runtime = new CopyOnWriteArrayList<RuntimeStorageEngineListener<? super K, ? super V>>();
  private final List<RecoveryStorageEngineListener<? super K, ? super V>> recovery = new CopyOnWriteArrayList<RecoveryStorageEngineListener<? super K, ? super V>>();

  @SuppressWarnings("unchecked")
  public void register(StorageEngineListener<? super K, ? super V> listener) {
    boolean known = false;
    if (listener instanceof RuntimeStorageEngineListener) {
      runtime.add((RuntimeStorageEngineListener<? super K, ? super V>) listener);
      known = true;
    }
    if (listener instanceof RecoveryStorageEngineListener) {
      recovery.add((RecoveryStorageEngineListener<? super K, ? super V>) listener);
      known = true;
    }
    if (!known) {
      throw new IllegalArgumentException("Unknown listener kind " + listener);
    }
  }

  public boolean isEmpty() {
    return runtime.isEmpty() && recovery.isEmpty();
  }

  public void written(K key, V value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata, long encoding) {
    for (RuntimeStorageEngineListener<? super K, ? super V> l : runtime) {
      l.written(key, value, binaryKey.duplicate(), binaryValue.duplicate(), hash, metadata, encoding);
    }
  }

  public void freed(long encoding, int hash, ByteBuffer binaryKey, boolean removed) {
    for (RuntimeStorageEngineListener<? super K, ? super V> l : runtime) {
      l.freed(encoding, hash, binaryKey.duplicate(), removed);
    }
  }

  public void cleared() {
    for (RuntimeStorageEngineListener<? super K, ? super V> l : runtime) {
      l.cleared();
    }
  }

  public void recovered(Callable<? extends K> key, Callable<? extends V> value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash,
      int metadata, long encoding) {
    for (RecoveryStorageEngineListener<? super K, ? super V> l : recovery) {
      l.recovered(key, value, binaryKey.duplicate(), binaryValue.duplicate(), hash, metadata, encoding);
    }
  }
}
