package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.object.RestartableObject;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map of strings whose every change is logged synchronously to a restart store, and which is
 * filled back from the log at startup. Strings are logged as {@link EhcacheRestartability#toByteBuffer}
 * encodes them.
 */
public class RestartableStringMap extends AbstractMap<String, String> implements RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> {

  private final ByteBuffer identifier;
  private final RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store;
  /**
   * A concurrent map, so neither keys nor values may be null.
   */
  private final Map<String, String> map = new ConcurrentHashMap<String, String>();

  public RestartableStringMap(ByteBuffer identifier, RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store) {
    this.identifier = identifier;
    this.store = store;
  }

  @Override
  public ByteBuffer getId() {
    return identifier;
  }

  @Override
  public void replayPut(ByteBuffer key, ByteBuffer value) {
    // Replay does not log again. A later entry for the same key overwrites an earlier one.
    map.put(toString(key), toString(value));
  }

  @Override
  public String get(Object key) {
    return map.get(key);
  }

  @Override
  public synchronized String put(String key, String value) {
    // The change is logged and committed before the map is updated. If the commit fails, the map
    // is unchanged.
    CacheStoreTransactions.commit(store.beginTransaction(true).put(identifier, EhcacheRestartability.toByteBuffer(key),
        EhcacheRestartability.toByteBuffer(value)));
    return map.put(key, value);
  }

  @Override
  public synchronized String remove(Object key) {
    // Removing an absent key writes nothing to the log.
    if (!map.containsKey(key)) {
      return null;
    }
    CacheStoreTransactions.commit(store.beginTransaction(true).remove(identifier, EhcacheRestartability.toByteBuffer((String) key)));
    return map.remove(key);
  }

  /**
   * A read-only view: changes go through put and remove so that they are logged.
   */
  @Override
  public Set<Map.Entry<String, String>> entrySet() {
    return Collections.unmodifiableMap(map).entrySet();
  }

  private static String toString(ByteBuffer buffer) {
    // Reads through a duplicate, so the caller's buffer position is unchanged.
    return buffer.duplicate().asCharBuffer().toString();
  }
}
