/* Stand-in for the restart store's RestartStore: a log of changes replayed at startup. */
package com.symelia.frs;

import com.symelia.frs.recovery.RecoveryException;

import java.util.concurrent.Future;

/**
 * A log of changes to restartable objects, each object named by an id of type {@code I}.
 */
public interface RestartStore<I, K, V> {

  /**
   * Replays the log into the registered objects; the returned future is done when they hold the
   * logged state and new transactions are being logged.
   */
  Future<Void> startup() throws RecoveryException;

  void shutdown() throws InterruptedException;

  /**
   * @param synchronous true if the commit returns only once the change is on disk
   */
  Transaction<I, K, V> beginTransaction(boolean synchronous);
}
