/* Stand-in for the cache core's TransactionID: identifies a transaction. */
package net.sf.ehcache.transaction;

import java.io.Serializable;

/**
 * Identifies a transaction; equal ids name the same transaction.
 */
public interface TransactionID extends Serializable {
}
