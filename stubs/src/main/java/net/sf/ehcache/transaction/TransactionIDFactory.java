/* Stand-in for the cache core's TransactionIDFactory: makes transaction ids. */
package net.sf.ehcache.transaction;

/**
 * Makes transaction ids.
 */
public interface TransactionIDFactory {

  TransactionID createTransactionID();

  /**
   * Whether ids outlive the JVM; null when not yet known.
   */
  Boolean isPersistent();
}
