/* Stand-in for the cache core's TransactionIDFactoryImpl: numbered transaction ids held in memory only. */
package net.sf.ehcache.transaction;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Numbers transactions from 1; nothing is kept across restarts.
 */
public class TransactionIDFactoryImpl implements TransactionIDFactory {

  private final AtomicLong counter = new AtomicLong();

  @Override
  public TransactionID createTransactionID() {
    return new TransactionIDImpl(counter.incrementAndGet());
  }

  @Override
  public Boolean isPersistent() {
    return Boolean.FALSE;
  }
}
