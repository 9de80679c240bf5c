/*
 * Keeps the heap map and the cache store's log in step. Each write override calls the superclass
 * first and logs only a change that took effect, each in its own committed transaction opened with
 * the synchronous flag. Stores go through logIfStored, removals log the removal of the encoded
 * key, and clear deletes everything under the identifier. Replay feeds decoded elements straight
 * to the superclass so they are not logged again. Keys are encoded with keyPortability, elements
 * with elementPortability.
 */
package net.sf.ehcache.store.heap;

import static net.sf.ehcache.store.restartability.CacheStoreTransactions.commit;

import com.symelia.frs.RestartStore;
import com.symelia.frs.object.RestartableObject;
import com.symelia.offheapstore.storage.portability.Portability;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;

/**
 * A heap store map whose changes are logged to the cache store under the cache's identifier: each
 * stored element under its encoded key, each removal (evictions included) as a removal of that
 * key, and a clear as the deletion of every key. At startup the log is replayed into it.
 */
public class RestartableSelectableConcurrentHashMap extends SelectableConcurrentHashMap
    implements RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> {

  /**
   * Every entry is logged under this identifier. getId reports it, and clear deletes everything
   * under it.
   */
  private final ByteBuffer identifier;
  private final RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store;
  /**
   * Passed to each beginTransaction, so every logged change uses the same mode.
   */
  private final boolean synchronous;
  /**
   * Keys must be Serializable to be encoded. encodeKey throws CacheException for any other key.
   */
  private final Portability<Serializable> keyPortability;
  private final Portability<Element> elementPortability;

  public RestartableSelectableConcurrentHashMap(ByteBuffer identifier, RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store, boolean synchronous,
      Portability<Serializable> keyPortability, Portability<Element> elementPortability, PoolAccessor poolAccessor, int initialCapacity,
      float loadFactor, int concurrency, long maximumSize, RegisteredEventListeners cacheEventNotificationService) {
    super(poolAccessor, initialCapacity, loadFactor, concurrency, maximumSize, cacheEventNotificationService);
    this.identifier = identifier;
    this.store = store;
    this.synchronous = synchronous;
    this.keyPortability = keyPortability;
    this.elementPortability = elementPortability;
  }

  public RestartableSelectableConcurrentHashMap(ByteBuffer identifier, RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store, boolean synchronous,
      Portability<Serializable> keyPortability, Portability<Element> elementPortability, PoolAccessor poolAccessor, int concurrency,
      long maximumSize, RegisteredEventListeners cacheEventNotificationService) {
    // Uses a default initial capacity of 16 and a load factor of 0.75.
    this(identifier, store, synchronous, keyPortability, elementPortability, poolAccessor, 16, 0.75f, concurrency, maximumSize,
        cacheEventNotificationService);
  }

  @Override
  public ByteBuffer getId() {
    return identifier;
  }

  @Override
  public void replayPut(ByteBuffer key, ByteBuffer value) {
    // Decoding reads from a duplicate, so the position and limit of the buffer handed in stay as
    // they were.
    Element element = elementPortability.decode(value.duplicate());
    // The key comes from the decoded element; the logged key buffer is not read. Calling super.put
    // with size 0 avoids the logging put override.
    super.put(element.getObjectKey(), element, 0);
  }

  @Override
  public Element put(Object key, Element element, long sizeOf) {
    Element old = super.put(key, element, sizeOf);
    // The check runs after the store because the superclass may refuse the element.
    logIfStored(key, element);
    return old;
  }

  @Override
  public Element putIfAbsent(Object key, Element element, long sizeOf) {
    Element old = super.putIfAbsent(key, element, sizeOf);
    // A null result means this element was inserted. A non-null result means an existing element
    // was kept, and nothing is logged.
    if (old == null) {
      logIfStored(key, element);
    }
    return old;
  }

  @Override
  public Element replace(Object key, Element element) {
    Element old = super.replace(key, element);
    // A null result means no mapping existed, so nothing was stored.
    if (old != null) {
      logIfStored(key, element);
    }
    return old;
  }

  @Override
  public boolean replace(Object key, Element oldElement, Element newElement) {
    boolean replaced = super.replace(key, oldElement, newElement);
    if (replaced) {
      logIfStored(key, newElement);
    }
    return replaced;
  }

  @Override
  public Element remove(Object key) {
    Element old = super.remove(key);
    if (old != null) {
      // Only a key that held an element is logged as removed.
      commit(store.beginTransaction(synchronous).remove(identifier, encodeKey(key)));
    }
    return old;
  }

  @Override
  public boolean remove(Object key, Element value) {
    boolean removed = super.remove(key, value);
    if (removed) {
      commit(store.beginTransaction(synchronous).remove(identifier, encodeKey(key)));
    }
    return removed;
  }

  @Override
  public void clear() {
    super.clear();
    // The map is cleared first, then the whole identifier is deleted from the store in one
    // transaction.
    commit(store.beginTransaction(synchronous).delete(identifier));
  }

  /**
   * Logs the element unless the map refused it (the pool could not hold it) or another write
   * already replaced it.
   */
  private void logIfStored(Object key, Element element) {
    // Identity, not equals, decides. For example, if put e1 is followed by another thread's put e2
    // before this check, get returns e2, so e1 is skipped and e2 is logged by its own call.
    if (get(key) == element) {
      commit(store.beginTransaction(synchronous).put(identifier, encodeKey(key), elementPortability.encode(element)));
    }
  }

  private ByteBuffer encodeKey(Object key) {
    // Checked before encoding, since keyPortability only takes Serializable keys.
    if (!(key instanceof Serializable)) {
      throw new CacheException("The key " + key + " of a restartable cache is not Serializable");
    }
    return keyPortability.encode((Serializable) key);
  }
}
