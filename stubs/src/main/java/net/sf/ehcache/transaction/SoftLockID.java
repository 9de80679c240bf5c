/* Stand-in for the cache core's SoftLockID: what a locked entry holds, the transaction with the key's new and old element. */
package net.sf.ehcache.transaction;

import java.io.Serializable;

import net.sf.ehcache.Element;

/**
 * Stored in place of a value while a transaction holds its key. Equal when transaction and key
 * are.
 */
public class SoftLockID implements Serializable {

  private static final long serialVersionUID = 1L;

  private final TransactionID transactionID;
  private final Object key;
  /**
   * This stub never returns newElement, unlike the cache core's SoftLockID, which offers
   * getNewElement.
   */
  private final Element newElement;
  private final Element oldElement;

  public SoftLockID(TransactionID transactionID, Object key, Element newElement, Element oldElement) {
    this.transactionID = transactionID;
    this.key = key;
    this.newElement = newElement;
    this.oldElement = oldElement;
  }

  public TransactionID getTransactionID() {
    return transactionID;
  }

  public Object getKey() {
    return key;
  }

  public Element getOldElement() {
    return oldElement;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SoftLockID)) {
      return false;
    }

    SoftLockID other = (SoftLockID) o;
    return transactionID.equals(other.transactionID) && key.equals(other.key);
  }

  @Override
  public int hashCode() {
    return 31 * transactionID.hashCode() + key.hashCode();
  }

  @Override
  public String toString() {
    return "Soft Lock ID [transactionID: " + transactionID + ", key: " + key + "]";
  }
}
