/*
 * Queues writes and deletes in a sorted map keyed by a rising sequence number, logging each one to
 * the cache store under that number before queuing it. A single daemon thread, started by start,
 * takes the lowest entry and applies it to the writer. Only after that does it remove the entry's
 * log record and its queue slot. Replay at startup refills the queue and moves the sequence past
 * the highest number replayed.
 */
package net.sf.ehcache.writer.writebehind;

import com.symelia.frs.RestartStore;
import com.symelia.frs.Transaction;
import com.symelia.frs.object.RestartableObject;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.restartability.CacheStoreTransactions;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.writer.CacheWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A write-behind queue kept in the cache store: each write or delete is logged before it is
 * queued and removed from the log once the writer has applied it, so the operations still queued
 * at a shutdown or crash are queued again at startup and applied, in order, once a writer starts.
 * A failed operation is retried after a pause.
 */
public class RestartableWriteBehindQueueManager implements WriteBehind, RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> {

  private static final Logger LOGGER = LoggerFactory.getLogger(RestartableWriteBehindQueueManager.class);
  /**
   * The pause before the same failed operation is tried again; stop cuts the pause short through
   * notifyAll.
   */
  private static final long RETRY_PAUSE_MILLIS = 1000;

  private final String cacheName;
  private final ByteBuffer identifier;
  /**
   * Decides whether log commits wait for the write; it is false when there is no persistence
   * configuration.
   */
  private final boolean synchronous;
  private final SerializablePortability portability;
  private final RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store;
  /**
   * Sorted by sequence, so firstEntry is the oldest operation still to apply.
   */
  private final ConcurrentSkipListMap<Long, Operation> queue = new ConcurrentSkipListMap<Long, Operation>();
  /**
   * Guarded by this object's lock; it is the next number to hand out.
   */
  private long nextSequence;
  /**
   * Non-null while a processor should run; each processor compares it with itself to learn when to
   * stop.
   */
  private Thread processor;

  public RestartableWriteBehindQueueManager(CacheConfiguration config, EhcacheRestartability restartability) {
    this.cacheName = config.getName();
    this.identifier = EhcacheRestartability.getWriteBehindIdentifier(cacheName, 0);
    this.synchronous = config.getPersistenceConfiguration() != null && config.getPersistenceConfiguration().getSynchronousWrites();
    this.portability = restartability.getRestartablePortability();
    this.store = restartability.getCacheStore();
    restartability.registerRestartableCacheObject(this);
  }

  @Override
  public synchronized void start(final CacheWriter writer) {
    // A second start without a stop in between is refused; after stop, start may be called again.
    if (processor != null) {
      throw new IllegalStateException("Write-behind for cache '" + cacheName + "' is already started");
    }
    processor = new Thread(() -> process(writer), "write-behind " + cacheName);
    processor.setDaemon(true);
    processor.start();
  }

  @Override
  public void write(Element element) {
    enqueue(new Operation(element.getObjectKey(), element, false));
  }

  @Override
  public void delete(CacheEntry entry) {
    enqueue(new Operation(entry.getKey(), entry.getElement(), true));
  }

  /**
   * Stops applying operations once the one in hand is done; those not yet applied stay in the log.
   */
  @Override
  public void stop() {
    Thread stopping;
    // Clearing processor under the lock and waking any waiters lets the running thread see it is
    // no longer current. The join happens outside the lock so that thread can take the lock again
    // to finish.
    synchronized (this) {
      stopping = processor;
      processor = null;
      notifyAll();
    }
    if (stopping != null) {
      try {
        stopping.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public long getQueueSize() {
    return queue.size();
  }

  @Override
  public ByteBuffer getId() {
    return identifier;
  }

  @Override
  public synchronized void replayPut(ByteBuffer key, ByteBuffer value) {
    // The log key is the 8-byte sequence. For example, replayed keys 3 and 7 set nextSequence to
    // 8, so new operations never reuse a logged number.
    long sequence = key.getLong(key.position());
    queue.put(sequence, (Operation) portability.decode(value.duplicate()));
    nextSequence = Math.max(nextSequence, sequence + 1);
  }

  private synchronized void enqueue(Operation operation) {
    // The number is taken and logged under the lock, so queue order matches log order. If the
    // commit throws, the number is used up but nothing is queued.
    long sequence = nextSequence++;
    log(true, sequence, operation);
    queue.put(sequence, operation);
    notifyAll();
  }

  private void process(CacheWriter writer) {
    Thread self = Thread.currentThread();
    try {
      while (true) {
        Map.Entry<Long, Operation> next;
        synchronized (this) {
          // Waits while still current and idle; enqueue and stop both notify.
          while (processor == self && queue.isEmpty()) {
            wait();
          }
          if (processor != self) {
            return;
          }
          // The entry stays in the queue while it is applied, so getQueueSize counts it, and a
          // crash leaves it logged for replay.
          next = queue.firstEntry();
        }
        try {
          next.getValue().applyTo(writer);
        } catch (RuntimeException e) {
          LOGGER.warn("Write-behind for cache '{}' failed, retrying in {} ms", cacheName, RETRY_PAUSE_MILLIS, e);
          synchronized (this) {
            if (processor == self) {
              wait(RETRY_PAUSE_MILLIS);
            }
          }
          continue;
        }
        // The log record is removed before the queue entry. A crash between applying the operation
        // and this removal causes it to be replayed and applied again.
        log(false, next.getKey(), null);
        queue.remove(next.getKey());
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void log(boolean put, long sequence, Operation operation) {
    // The absolute putLong leaves the position at 0, so all 8 bytes form the key.
    ByteBuffer key = ByteBuffer.allocate(8);
    key.putLong(0, sequence);
    Transaction<ByteBuffer, ByteBuffer, ByteBuffer> transaction = store.beginTransaction(synchronous);
    CacheStoreTransactions.commit(put ? transaction.put(identifier, key, portability.encode(operation)) : transaction.remove(identifier, key));
  }

  /**
   * One queued write or delete.
   */
  private static final class Operation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object key;
    private final Element element;
    private final boolean delete;

    Operation(Object key, Element element, boolean delete) {
      this.key = key;
      this.element = element;
      this.delete = delete;
    }

    /**
     * A delete is handed a CacheEntry rebuilt from the stored key and element; a write passes only
     * the element.
     */
    void applyTo(CacheWriter writer) {
      if (delete) {
        writer.delete(new CacheEntry(key, element));
      } else {
        writer.write(element);
      }
    }
  }
}
