/* Stand-in for the cache core's TxCopyingCacheStore: a copying store under transactions, whose entries may be soft locks. */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.transaction.SoftLockID;

/**
 * Copying store for transactional caches; a locked entry's value is a SoftLockID.
 *
 * @param <T> the wrapped store type
 */
public class TxCopyingCacheStore<T extends Store> extends CopyingCacheStore<T> {

  public TxCopyingCacheStore(T store, CacheConfiguration config) {
    super(store, config.isCopyOnRead(), config.isCopyOnWrite(), config.getClassLoader());
  }

  /**
   * The committed element for the key: the soft lock's old element while a transaction holds it.
   */
  public Element getOldElement(Object key) {
    Element e = getQuiet(key);
    if (e != null && e.getObjectValue() instanceof SoftLockID) {
      return copy(((SoftLockID) e.getObjectValue()).getOldElement());
    }
    return e;
  }
}
