package org.hibernate.collection;

/**
 * Test class of the same shape as Hibernate's persistent-collection base: the cached answers the
 * rewritten methods ask for, and read(). The lock fields come from the common configurator.
 */
public class AbstractPersistentCollection implements java.io.Serializable {

  /** Answers of readElementExistence and readIndexExistence; null when there is none. */
  public Boolean elementExists;
  public Boolean indexExists;
  /** The cached size; -1 when there is none. */
  public int cachedSize = -1;
  public Runnable onRead = () -> { };

  protected Boolean readElementExistence(final Object element) {
    return elementExists;
  }

  protected Boolean readIndexExistence(final Object index) {
    return indexExists;
  }

  protected boolean readSize() {
    return cachedSize >= 0;
  }

  public int getCachedSize() {
    return cachedSize;
  }

  protected final void read() {
    onRead.run();
  }

}
