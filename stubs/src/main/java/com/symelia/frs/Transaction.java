/* Stand-in for the restart store's Transaction: changes committed to the log together. */
package com.symelia.frs;

/**
 * Changes to restartable objects, written to the log as one unit on {@link #commit()}.
 */
public interface Transaction<I, K, V> {

  Transaction<I, K, V> put(I id, K key, V value);

  Transaction<I, K, V> remove(I id, K key);

  /**
   * Drops every key of the object {@code id}.
   */
  Transaction<I, K, V> delete(I id);

  void commit() throws TransactionException;
}
