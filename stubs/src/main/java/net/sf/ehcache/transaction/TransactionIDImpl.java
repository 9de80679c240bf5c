/* Stand-in for the cache core's TransactionIDImpl: a transaction id made of a number. */
package net.sf.ehcache.transaction;

/**
 * A numbered transaction id.
 */
public class TransactionIDImpl implements TransactionID {

  private static final long serialVersionUID = 1L;

  private final long id;

  public TransactionIDImpl(long id) {
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TransactionIDImpl && ((TransactionIDImpl) o).id == id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }

  @Override
  public String toString() {
    return Long.toString(id);
  }
}
