/*
 * Keeps soft locks in a concurrent map keyed by their ids, and mirrors each id into the cache
 * store under this manager's identifier, with an empty value. Creating and clearing a lock are
 * synchronized, and each logs synchronously before changing the map. Replay at startup rebuilds
 * the locks from the logged ids. Lookups by id or by transaction read the map without taking the
 * lock.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.object.RestartableObject;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Element;
import net.sf.ehcache.transaction.SoftLock;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockID;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.TransactionID;

/**
 * The soft locks of a restartable cache. Each soft lock id is logged to the cache store when made
 * and removed from it when its lock is cleared, so the locks of transactions in flight at a crash
 * are made again at startup, for recovery to find by transaction.
 */
public class RestartableSoftLockManager implements SoftLockManager, RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> {

  /**
   * The logged value carries nothing; only the key, the encoded lock id, matters.
   */
  private static final ByteBuffer NO_VALUE = ByteBuffer.allocate(0);

  private final ByteBuffer identifier;
  private final SoftLockFactory lockFactory;
  private final SerializablePortability portability;
  private final RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store;
  /**
   * Each entry also keeps the exact key its id was logged under, so clearing removes that same
   * key.
   */
  private final Map<SoftLockID, Held> locks = new ConcurrentHashMap<SoftLockID, Held>();

  public RestartableSoftLockManager(String cacheName, SoftLockFactory lockFactory, EhcacheRestartability restartability) {
    this.identifier = EhcacheRestartability.getSoftLockIdentifier(cacheName);
    this.lockFactory = lockFactory;
    this.portability = restartability.getRestartablePortability();
    this.store = restartability.getCacheStore();
    restartability.registerRestartableCacheObject(this);
  }

  @Override
  public synchronized SoftLockID createSoftLockID(TransactionID transactionID, Object key, Element newElement, Element oldElement) {
    SoftLockID id = new SoftLockID(transactionID, key, newElement, oldElement);
    // An id equal to one already held returns at once, without logging again or making a second
    // lock.
    if (!locks.containsKey(id)) {
      ByteBuffer logKey = portability.encode(id);
      // The id is logged before the map changes, so a failed commit throws CacheException and no
      // lock is recorded. Passing duplicates leaves logKey's position intact for the later
      // removal.
      CacheStoreTransactions.commit(store.beginTransaction(true).put(identifier, logKey.duplicate(), NO_VALUE.duplicate()));
      locks.put(id, new Held(lockFactory.newSoftLock(this, key), logKey));
    }
    return id;
  }

  @Override
  public SoftLock findSoftLockById(SoftLockID softLockId) {
    Held held = locks.get(softLockId);
    return held == null ? null : held.lock;
  }

  @Override
  public Set<SoftLock> collectAllSoftLocksForTransactionID(TransactionID transactionID) {
    // Scans every held lock and returns an empty set when the transaction holds none.
    Set<SoftLock> result = new HashSet<SoftLock>();
    for (Map.Entry<SoftLockID, Held> e : locks.entrySet()) {
      if (e.getKey().getTransactionID().equals(transactionID)) {
        result.add(e.getValue().lock);
      }
    }
    return result;
  }

  @Override
  public synchronized void clearSoftLock(SoftLock softLock) {
    // Matches locks by identity because the map is keyed by id. Every entry holding this lock is
    // removed, each after its own synchronous log removal.
    for (Iterator<Held> it = locks.values().iterator(); it.hasNext();) {
      Held held = it.next();
      if (held.lock == softLock) {
        CacheStoreTransactions.commit(store.beginTransaction(true).remove(identifier, held.logKey.duplicate()));
        it.remove();
      }
    }
  }

  @Override
  public ByteBuffer getId() {
    return identifier;
  }

  @Override
  public void replayPut(ByteBuffer key, ByteBuffer value) {
    // Decoding uses a duplicate, so the replayed buffer keeps its position; that buffer is then
    // kept as the log key for a later clear.
    SoftLockID id = (SoftLockID) portability.decode(key.duplicate());
    locks.put(id, new Held(lockFactory.newSoftLock(this, id.getKey()), key));
  }

  /**
   * A lock and the key its id is logged under.
   */
  private static final class Held {
    private final SoftLock lock;
    private final ByteBuffer logKey;

    Held(SoftLock lock, ByteBuffer logKey) {
      this.lock = lock;
      this.logKey = logKey;
    }
  }
}
