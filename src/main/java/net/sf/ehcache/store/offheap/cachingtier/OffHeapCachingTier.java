/*
 * A two-level caching tier in which an on-heap tier serves reads, and whatever the heap tier
 * evicts is written into an off-heap clock cache instead of being dropped. A get first asks the
 * heap tier. On a heap miss, its loader takes the entry out of the off-heap cache, or calls the
 * caller's source if the key is absent there, so the entry moves up into the heap tier. Off-heap
 * puts that hit the shared pool's limit make the pool evictor free space and are then retried. The
 * inner Participant exposes the off-heap cache to that pool for eviction and reports hit and miss
 * rates derived from the get statistics.
 */
package net.sf.ehcache.store.offheap.cachingtier;

import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.store.CachingTier;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.StoreOperationOutcomes.GetOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.PutOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.RemoveOutcome;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.offheap.BackingMapFactory;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;

import org.quarorio.context.annotations.ContextChild;
import org.quarorio.statistics.OperationStatistic;
import org.quarorio.statistics.Statistic;
import org.quarorio.statistics.StatisticsManager;
import org.quarorio.statistics.derived.EventRateSimpleMovingAverage;
import org.quarorio.statistics.derived.OperationResultFilter;
import org.quarorio.statistics.observer.OperationObserver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static net.sf.ehcache.statistics.StatisticBuilder.operation;
import static net.sf.ehcache.store.StoreOperationOutcomes.GetOutcome.HIT;
import static net.sf.ehcache.store.StoreOperationOutcomes.GetOutcome.MISS;

/**
 * {@link CachingTier} backed by offheap storage.
 *
 * @param <K> the type of keys maintained by this caching tier
 * @param <V> the type of elements maintained by this caching tier
 */
public class OffHeapCachingTier<K, V> implements CachingTier<K, V> {

  /**
   * Front tier: reads and most size and policy queries go here, and its evictions feed the
   * off-heap cache.
   */
  @ContextChild private final OnHeapCachingTier<K, V> heapCachingTier;
  /**
   * Holds only entries evicted from the heap tier; get and remove take entries out of it.
   */
  private final ConcurrentOffHeapClockCache<K, V> offHeapClockCache;
  private final OperationObserver<GetOutcome> getObserver;
  private final OperationObserver<PutOutcome> putObserver;
  private final OperationObserver<RemoveOutcome> removeObserver;
  private final OffHeapPool pool;
  private final Participant participant;
  private final List<Listener<K, V>> listeners;

  public OffHeapCachingTier(OnHeapCachingTier<K, V> heapCachingTier,
      BackingMapFactory<ConcurrentOffHeapClockCache<K, V>, OffHeapCachingTier<K, V>> offHeapClockCacheFactory,
      List<Listener<K, V>> listeners, OffHeapPool pool) {
    this.heapCachingTier = heapCachingTier;
    getObserver = operation(GetOutcome.class).named("get").of(this).tag("local-offheap").build();
    putObserver = operation(PutOutcome.class).named("put").of(this).tag("local-offheap").build();
    removeObserver = operation(RemoveOutcome.class).named("remove").of(this).tag("local-offheap").build();
    this.pool = pool;
    // Must follow the observer setup because Participant's initializer looks up getObserver's
    // statistic, and the cache factory below needs this participant.
    this.participant = new Participant();
    offHeapClockCache = offHeapClockCacheFactory.create(this, participant);
    // The pool is optional; with none, the participant is never registered.
    if (pool != null) {
      pool.registerParticipant(participant);
    }
    this.listeners = listeners;
    this.heapCachingTier.addListener(new Listener<K, V>() {
      @Override
      public void evicted(K key, V value) {
        // A null value from the heap tier is dropped, not stored off-heap.
        if (value == null) {
          return;
        } else {
          putObserver.begin();
          // The loop ends only on a successful put or when the handler throws; each
          // CrossPoolEvictionException makes the pool free space and then retries the put.
          while (true) {
            try {
              offHeapClockCache.put(key, value);
              putObserver.end(PutOutcome.ADDED);
              return;
            } catch (CrossPoolEvictionException ex) {
              handleCrossPoolEvictionException(key, value, ex);
            }
          }
        }
      }
    });
  }

  /**
   * Returns normally only when the pool's evictor reports freed space, so the caller's retry can
   * proceed; this participant and the key's hash are passed to the evictor.
   */
  private void handleCrossPoolEvictionException(K key, V value, CrossPoolEvictionException cause) {
    // A cross-pool eviction can only be handled through the pool, so it has no meaning without
    // one.
    if (pool == null) {
      throw new AssertionError();
    }

    // If freeSpace returns false, nothing more could be freed and retrying would loop forever, so
    // the put fails with CacheException instead.
    if (!pool.getEvictor().freeSpace(pool.getPoolAccessors(), 0L, participant, key.hashCode())) {
      throw new CacheException("The element '" + value + "' is too large to be stored"
                               + " in this offheap store.", cause);
    }
  }
  
  /**
   * {@inheritDoc}
   * <p>
   * In the event of a {@link CachingTier} miss this method will call the passed in
   * {@link Callable} and install it's result in the higher tiers.
   */
  public V get(final K key, final Callable<V> source, final boolean updateStats) {
    try {
      return heapCachingTier.get(key, new Callable<V>() {
        public V call() throws Exception {
          getObserver.begin();
          // Calling remove instead of get moves the entry up, so once the heap tier installs it
          // the off-heap copy is gone. The HIT or MISS outcome also feeds Participant's hit and
          // miss rates.
          V cached = offHeapClockCache.remove(key);

          if (cached != null) {
            getObserver.end(GetOutcome.HIT);
            return cached;
          } else {
            getObserver.end(GetOutcome.MISS);
            return source.call();
          }
        }
      }, updateStats);
    } finally {
      // Runs on every path, including a heap hit or a failing source, so no stale off-heap copy
      // survives alongside the heap entry. Under the key's off-heap lock, a copy that the heap tier
      // has already evicted down is the only one and stays.
      Lock lock = offHeapClockCache.getLock(key).writeLock();
      lock.lock();
      try {
        if (heapCachingTier.contains(key)) {
          offHeapClockCache.remove(key);
        }
      } finally {
        lock.unlock();
      }
    }
  }

  @Override
  public V remove(K key) {
    // On a heap hit the off-heap copy is dropped too, and no remove statistic is recorded, because
    // that statistic tracks only off-heap removals.
    V heapRemoved = heapCachingTier.remove(key);
    if (heapRemoved != null) {
      offHeapClockCache.remove(key);
      return heapRemoved;
    }
    removeObserver.begin();
    V removed = offHeapClockCache.remove(key);
    // SUCCESS is recorded only when the off-heap cache held the key.
    if (removed != null) {
      removeObserver.end(RemoveOutcome.SUCCESS);
    }
    return removed;
  }

  @Override
  public void clear() {
    // Both tiers are emptied; clearing only the heap would leave evicted entries reachable through
    // get.
    heapCachingTier.clear();
    offHeapClockCache.clear();
  }

  public void addListener(Listener<K, V> listener) {
    listeners.add(listener);
  }

  /**
   * Counts heap entries only; the off-heap count is reported separately by getOffHeapSize.
   */
  public int getInMemorySize() {
    return heapCachingTier.getInMemorySize();
  }

  @Statistic(name = "size", tags = "local-offheap")
  public int getOffHeapSize() {
    return offHeapClockCache.size();
  }

  public boolean contains(K key) {
    return heapCachingTier.contains(key);
  }

  public long getInMemorySizeInBytes() {
    return heapCachingTier.getInMemorySizeInBytes();
  }

  @Statistic(name = "size-in-bytes", tags = "local-offheap")
  public long getOffHeapSizeInBytes() {
    return offHeapClockCache.getOccupiedMemory();
  }

  /**
   * Neither tier stores anything on disk.
   */
  public long getOnDiskSizeInBytes() {
    return 0;
  }

  public void recalculateSize(K key) {
    heapCachingTier.recalculateSize(key);
  }

  public Policy getEvictionPolicy() {
    return heapCachingTier.getEvictionPolicy();
  }

  public void setEvictionPolicy(Policy policy) {
    heapCachingTier.setEvictionPolicy(policy);
  }

  public boolean loadOnPut() {
    return true;
  }

  /**
   * The pool's view of the off-heap cache: the pool evicts through it and can weigh it by its
   * recent hit and miss rates and its size.
   */
  class Participant implements OffHeapPoolParticipant {

    /**
     * Event rates over a one-second window, fed by the filters in the initializer below.
     */
    private final EventRateSimpleMovingAverage hitRate = new EventRateSimpleMovingAverage(1, SECONDS);
    private final EventRateSimpleMovingAverage missRate = new EventRateSimpleMovingAverage(1, SECONDS);

    {
      // Splits get outcomes so that HIT events feed hitRate and MISS events feed missRate.
      OperationStatistic<GetOutcome> getStatistic = StatisticsManager.getOperationStatisticFor(getObserver);
      getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(HIT), hitRate));
      getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(MISS), missRate));
    }

    @Override
    public boolean evict(int count, long size) {
      return offHeapClockCache.shrink();
    }

    @Override
    public boolean evict(int count, long size, int excludedHash) {
      // count and size are ignored here too; only excludedHash is passed on, to shrinkOthers.
      return offHeapClockCache.shrinkOthers(excludedHash);
    }

    @Override
    public float getApproximateHitRate() {
      return hitRate.rate(SECONDS).floatValue();
    }

    @Override
    public float getApproximateMissRate() {
      return missRate.rate(SECONDS).floatValue();
    }

    @Override
    public long getApproximateCountSize() {
      // Entry count, unlike getSizeInBytes, which reports allocated memory, and
      // getOffHeapSizeInBytes, which reports occupied memory.
      return offHeapClockCache.getSize();
    }

    @Override
    public long getSizeInBytes() {
      return offHeapClockCache.getAllocatedMemory();
    }
  }
}
