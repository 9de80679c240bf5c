package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.object.RestartableObject;

import java.nio.ByteBuffer;

import net.sf.ehcache.transaction.TransactionID;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.transaction.TransactionIDImpl;

/**
 * Numbers transactions past every number handed out before a restart: each new number is logged
 * to the cache store before it is used, and the highest logged one is recovered at startup.
 */
public class RestartableTransactionIDFactory implements TransactionIDFactory, RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> {

  private static final ByteBuffer LAST_ID_KEY = EhcacheRestartability.toByteBuffer("last-id");

  private final ByteBuffer identifier = EhcacheRestartability.getTransactionsIdentifier();
  private final RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store;
  /**
   * Guarded by this object's monitor. It starts at 0, so the first id handed out is 1.
   */
  private long lastId;

  public RestartableTransactionIDFactory(EhcacheRestartability restartability) {
    this.store = restartability.getCacheStore();
    restartability.registerRestartableCacheObject(this);
  }

  @Override
  public synchronized TransactionID createTransactionID() {
    // For example, if lastId is 41, then 42 is logged before it is returned. After a crash, replay
    // restores at least 42, so the next id is 43.
    long id = lastId + 1;
    ByteBuffer value = ByteBuffer.allocate(8);
    // This is an absolute write, so the position stays at 0 and all 8 bytes are readable.
    value.putLong(0, id);
    CacheStoreTransactions.commit(store.beginTransaction(true).put(identifier, LAST_ID_KEY.duplicate(), value));
    lastId = id;
    return new TransactionIDImpl(id);
  }

  @Override
  public Boolean isPersistent() {
    return Boolean.TRUE;
  }

  @Override
  public ByteBuffer getId() {
    return identifier;
  }

  @Override
  public synchronized void replayPut(ByteBuffer key, ByteBuffer value) {
    // This is an absolute read, so the position does not move. Taking the maximum makes the result
    // independent of replay order.
    lastId = Math.max(lastId, value.getLong(value.position()));
  }
}
