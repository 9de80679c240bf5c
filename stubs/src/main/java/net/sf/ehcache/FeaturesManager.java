/* Stand-in for the cache core's FeaturesManager: the plug-in a CacheManager asks for stores and services. */
package net.sf.ehcache;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.util.UpdateChecker;
import net.sf.ehcache.writer.writebehind.WriteBehind;

/**
 * Builds stores, write-behind, transaction ids, soft locks and the update checker for a cache manager.
 */
public interface FeaturesManager {

  WriteBehind createWriteBehind(Cache cache);

  Store createStore(Cache cache, Pool onHeapPool, Pool onDiskPool);

  TransactionIDFactory createTransactionIDFactory();

  SoftLockManager createSoftLockManager(Ehcache cache, SoftLockFactory lockFactory);

  UpdateChecker createUpdateChecker();

  void startup();

  void dispose();
}
