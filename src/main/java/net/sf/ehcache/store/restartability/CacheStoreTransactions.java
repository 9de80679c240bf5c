package net.sf.ehcache.store.restartability;

import com.symelia.frs.Transaction;
import com.symelia.frs.TransactionException;

import net.sf.ehcache.CacheException;

/**
 * Commits a cache store transaction for the restartable objects, reporting a failed commit as a
 * {@link CacheException}.
 */
public final class CacheStoreTransactions {

  private CacheStoreTransactions() {
  }

  public static void commit(Transaction<?, ?, ?> transaction) {
    try {
      transaction.commit();
    } catch (TransactionException e) {
      // The TransactionException is kept as the cause; CacheException is unchecked, so callers
      // need not declare it.
      throw new CacheException(e);
    }
  }
}
