package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.Transaction;
import com.symelia.frs.TransactionException;
import com.symelia.frs.recovery.RecoveryException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * A restart store whose callers can group their changes: between
 * {@link #beginControlledTransaction(boolean)} and {@link #commitControlledTransaction()}, the
 * transactions the calling thread commits are gathered and written to the log as one unit by the
 * outermost commit. Other threads are not affected.
 */
public class ControlledTransactionRestartStore<I, K, V> implements RestartStore<I, K, V> {

  private final RestartStore<I, K, V> delegate;
  /**
   * Null means this thread has no controlled transaction open.
   */
  private final ThreadLocal<Controlled> current = new ThreadLocal<Controlled>();

  public ControlledTransactionRestartStore(RestartStore<I, K, V> delegate) {
    this.delegate = delegate;
  }

  @Override
  public Future<Void> startup() throws RecoveryException {
    return delegate.startup();
  }

  @Override
  public void shutdown() throws InterruptedException {
    delegate.shutdown();
  }

  /**
   * Inside a controlled transaction, a transaction whose commit hands its changes to the
   * controlled one (and makes it synchronous if this one is); else a transaction of the delegate.
   */
  @Override
  public Transaction<I, K, V> beginTransaction(boolean synchronous) {
    Controlled controlled = current.get();
    // A Joined transaction writes nothing itself; its changes reach the log only through the
    // outermost controlled commit.
    return controlled == null ? delegate.beginTransaction(synchronous) : new Joined(controlled, synchronous);
  }

  /**
   * Opens the thread's controlled transaction, or nests one level into the open one.
   */
  public void beginControlledTransaction(boolean synchronous) {
    Controlled controlled = current.get();
    if (controlled == null) {
      current.set(new Controlled(synchronous));
    } else {
      controlled.depth++;
      // Synchronous is sticky: once any level asks for it, the whole gathered write is
      // synchronous.
      controlled.synchronous |= synchronous;
    }
  }

  /**
   * Closes one level of the thread's controlled transaction; the outermost close writes what was
   * gathered, synchronously if any part asked for it.
   */
  public void commitControlledTransaction() throws TransactionException {
    Controlled controlled = current.get();
    if (controlled == null) {
      throw new IllegalStateException("No controlled transaction is open on this thread");
    }
    // Each begin must be paired with exactly one commit. A commit on a thread with nothing open
    // throws.
    if (--controlled.depth == 0) {
      // The thread state is removed before the write, so a failing commit still leaves the thread
      // outside any controlled transaction. The gathered changes are not kept.
      current.remove();
      // If nothing was gathered, no delegate transaction is begun, so a request for synchronous
      // writing has no effect.
      if (!controlled.changes.isEmpty()) {
        Transaction<I, K, V> transaction = delegate.beginTransaction(controlled.synchronous);
        // Changes are replayed in the order the joined transactions committed, and within each in
        // call order.
        for (Consumer<Transaction<I, K, V>> change : controlled.changes) {
          change.accept(transaction);
        }
        transaction.commit();
      }
    }
  }

  /**
   * The committed changes gathered on one thread.
   */
  private final class Controlled {
    private final List<Consumer<Transaction<I, K, V>>> changes = new ArrayList<Consumer<Transaction<I, K, V>>>();
    /**
     * Starts at 1 for the level that created it.
     */
    private int depth = 1;
    private boolean synchronous;

    Controlled(boolean synchronous) {
      this.synchronous = synchronous;
    }
  }

  /**
   * A transaction begun inside a controlled one: its changes join the controlled one on commit.
   */
  private final class Joined implements Transaction<I, K, V> {
    private final List<Consumer<Transaction<I, K, V>>> changes = new ArrayList<Consumer<Transaction<I, K, V>>>();
    private final Controlled controlled;
    private final boolean synchronous;

    Joined(Controlled controlled, boolean synchronous) {
      this.controlled = controlled;
      this.synchronous = synchronous;
    }

    @Override
    public Transaction<I, K, V> put(final I id, final K key, final V value) {
      changes.add(t -> t.put(id, key, value));
      return this;
    }

    @Override
    public Transaction<I, K, V> remove(final I id, final K key) {
      changes.add(t -> t.remove(id, key));
      return this;
    }

    @Override
    public Transaction<I, K, V> delete(final I id) {
      changes.add(t -> t.delete(id));
      return this;
    }

    @Override
    public void commit() {
      // Changes not yet committed never reach the controlled transaction. Clearing lets the same
      // Joined be committed again without adding its earlier changes twice.
      controlled.changes.addAll(changes);
      // A joined commit with no changes still makes the whole write synchronous if it asked for
      // that.
      controlled.synchronous |= synchronous;
      changes.clear();
    }
  }
}
