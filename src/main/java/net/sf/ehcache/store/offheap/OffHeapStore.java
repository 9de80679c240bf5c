/*
 * Keeps cache elements in an off-heap clock-cache map built by a factory, and can join a shared
 * off-heap pool through an inner participant. Every write to the map runs in a retry loop. When
 * the map throws OversizeMappingException or CrossPoolEvictionException, the handlers ask the map
 * or the pool's evictor to free space and the write is tried again; a handler that cannot free
 * space throws CacheException. Gets, puts and removes are timed through operation observers. The
 * get observer also feeds the participant's hit and miss rates, which the pool can read. The
 * constructor moves the status from uninitialised to alive, and dispose moves it to shutdown once.
 * fault, putFaulted and flush pin and unpin entries for the authoritative-tier role.
 */
package net.sf.ehcache.store.offheap;

import com.symelia.offheapstore.exceptions.OversizeMappingException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.concurrent.StripedReadWriteLock;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.statistics.StatisticBuilder;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.AuthoritativeTier;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.StoreOperationOutcomes;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;
import net.sf.ehcache.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

import org.quarorio.statistics.OperationStatistic;
import org.quarorio.statistics.Statistic;
import org.quarorio.statistics.StatisticsManager;
import org.quarorio.statistics.derived.EventRateSimpleMovingAverage;
import org.quarorio.statistics.derived.OperationResultFilter;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * The heap, disk and clustered sizes always report zero, so every element counted here lives in
 * the off-heap map.
 */
public class OffHeapStore extends AbstractStore implements net.sf.ehcache.store.StripedReadWriteLockProvider, AuthoritativeTier, Store {

    private final String cacheName;
    private final OffHeapPool pool;
    private final OffHeapPoolParticipant participant;
    /**
     * Holds every element. Its per-key locks are used by the writer and compare-style methods, and
     * dispose destroys it.
     */
    private final EhcacheConcurrentOffHeapClockCache map;
    /**
     * Set to alive in the constructor and to shutdown in dispose; compareAndSet lets each
     * transition succeed only once.
     */
    private final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);
    /**
     * Built lazily by getInternalContext. The field is not volatile, so concurrent first calls may
     * each build a provider, and each one wraps the same map.
     */
    private CacheLockProvider lockProvider;
    private final RegisteredEventListeners cacheEventNotificationService;

    /**
     * Field initialisers run before the constructor body, so this observer already exists when the
     * Participant constructor reads it to attach its hit and miss rates.
     */
    private OperationObserver<StoreOperationOutcomes.GetOutcome> getOperationObserver =
            StatisticBuilder.operation(StoreOperationOutcomes.GetOutcome.class).of(this).named("get").tag("local-offheap").build();

    private OperationObserver<StoreOperationOutcomes.PutOutcome> putOperationObserver =
            StatisticBuilder.operation(StoreOperationOutcomes.PutOutcome.class).of(this).named("put").tag("local-offheap").build();

    private OperationObserver<StoreOperationOutcomes.RemoveOutcome> removeOperationObserver =
            StatisticBuilder.operation(StoreOperationOutcomes.RemoveOutcome.class).of(this).named("remove").tag("local-offheap").build();

    /**
     * Constructs a new OH store whose backing map is created by the given factory
     *
     * @param factory factory creating the backing map
     * @param cache the cache this store belongs to
     * @param pool the shared pool to register with, may be null
     * @param searchManager the search manager
     */
    public OffHeapStore(BackingMapFactory<EhcacheConcurrentOffHeapClockCache, OffHeapStore> factory, Ehcache cache, OffHeapPool pool, SearchManager searchManager) {
        super(searchManager, cache.getName());
        this.cacheName = cache.getName();
        this.cacheEventNotificationService = cache.getCacheEventNotificationService();
        this.pool = pool;
        // The participant is created before the map because the factory receives it along with the
        // store.
        this.participant = new Participant();
        this.map = factory.create(this, participant);
        if (this.pool != null) {
            // Registration comes after the map is assigned because the pool may call the
            // participant's evict methods, and those read the map.
            this.pool.registerParticipant(participant);
        }
        // A failure here would mean the status changed during construction, which the code treats
        // as impossible.
        if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
            throw new AssertionError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean put(final Element element) throws CacheException {
        // A null element returns false without touching the observer, so it is not counted as a
        // put.
        if (element == null) {
            return false;
        } else if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        putOperationObserver.begin();
        // Each failed attempt frees space and loops again; the loop ends only on success or when a
        // handler throws. For example, if the first map.put throws OversizeMappingException and
        // shrinkOthers returns true, a second put returning null records ADDED and returns true.
        while (true) {
            try {
                // A null previous value means the key was new (ADDED, true); replacing an existing
                // mapping gives UPDATED and false.
                if (map.put(element.getKey(), element) == null) {
                    putOperationObserver.end(StoreOperationOutcomes.PutOutcome.ADDED);
                    return true;
                } else {
                    putOperationObserver.end(StoreOperationOutcomes.PutOutcome.UPDATED);
                    return false;
                }
            } catch (final OversizeMappingException ex) {
                handleOversizeMappingException(element, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(element, ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        // The writer runs while the key's write lock is held, so no other write through that lock
        // can fall between storing the element and writing it out.
        ReentrantReadWriteLock.WriteLock lock = map.getLock(element.getObjectKey()).writeLock();
        lock.lock();

        try {
            boolean result = put(element);
            if (writerManager != null) {
                writerManager.put(element);
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element get(Object key) {
        // begin is called before the null check so that a null key is still recorded as a MISS.
        getOperationObserver.begin();
        if (key == null) {
            getOperationObserver.end(StoreOperationOutcomes.GetOutcome.MISS);
            return null;
        }

        Element result = map.get(key);
        if (result == null) {
            getOperationObserver.end(StoreOperationOutcomes.GetOutcome.MISS);
        } else {
            getOperationObserver.end(StoreOperationOutcomes.GetOutcome.HIT);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getQuiet(Object key) {
        // Delegates to get, so quiet reads are counted in the statistics exactly like normal gets.
        return get(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<?> getKeys() {
        // Adapts the map's key set to the List the interface returns.
        return new SetAsList<>(map.keySet());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element remove(final Object key) {
        // A null key returns before begin, so it is not recorded as a removal.
        if (key == null) {
            return null;
        }
        removeOperationObserver.begin();
        try {
            return map.remove(key);
        } finally {
            // end runs in finally, so every non-null removal is recorded as SUCCESS, including one
            // that found nothing or threw.
            removeOperationObserver.end(StoreOperationOutcomes.RemoveOutcome.SUCCESS);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
        ReentrantReadWriteLock.WriteLock lock = map.getLock(key).writeLock();
        lock.lock();

        try {
            Element removed = remove(key);
            if (writerManager != null) {
                // The writer gets the key paired with the removed element, which is null when
                // nothing was mapped.
                writerManager.remove(new CacheEntry(key, removed));
            }

            return removed;
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAll() throws CacheException {
        map.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element putIfAbsent(final Element element) throws NullPointerException {
        // Unlike put, a null element is not checked and fails here with the NullPointerException
        // the signature declares.
        if(!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        while(true) {
            try {
                // Returns the element already present, or null when this element was stored.
                return map.putIfAbsent(element.getKey(), element);
            } catch(final OversizeMappingException ex) {
                handleOversizeMappingException(element, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(element, ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element removeElement(final Element element, final ElementValueComparator comparator) throws NullPointerException {
        if(!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        // The current value is read and the conditional remove is done under the same write lock,
        // so the value returned is the one that was removed.
        Object key = element.getObjectKey();
        Lock lock = map.getLock(key).writeLock();
        lock.lock();
        try {
            Element value = map.get(key);
            if(! map.remove(key, element, comparator)) {
                // Null when the comparator judged the stored value different from element or no
                // mapping existed.
                return null;
            }
            return value;
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean replace(final Element old, final Element element, final ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
        if(!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        while(true) {
            try {
                // The result is the map's answer: true only when the current mapping matched old
                // under the comparator and was replaced.
                return map.replace(element.getKey(), old, element, comparator);
            } catch(final OversizeMappingException ex) {
                handleOversizeMappingException(element, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(element, ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element replace(final Element element) throws NullPointerException {
        if(!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        while(true) {
            try {
                // Returns whatever element the map reports as previously mapped to the key.
                return map.replace(element.getKey(), element);
            } catch(final OversizeMappingException ex) {
                handleOversizeMappingException(element, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(element, ex);
            }
        }
    }

    @Override
    public void dispose() {
        // The state changes only once, so the map is destroyed and leaves its pool at most once
        // even if dispose is called repeatedly.
        if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            if (pool != null) {
                pool.unregisterParticipant(participant);
            }
            map.destroy();
        }
    }

    /**
     * Returns the number of elements in this store.
     *
     * @return the size of this store
     */
    @Statistic(name = "size", tags = "local-offheap")
    @Override
    public int getSize() {
        // Also published as the size statistic tagged local-offheap.
        return map.size();
    }

    @Override
    public int getInMemorySize() {
        // This store keeps nothing on heap, on disk or in a cluster, so those counts and byte
        // sizes are fixed at zero.
        return 0;
    }

    @Override
    public int getOffHeapSize() {
        return getSize();
    }

    @Override
    public int getOnDiskSize() {
        return 0;
    }

    @Override
    public int getTerracottaClusteredSize() {
        return 0;
    }

    @Override
    public long getInMemorySizeInBytes() {
        return 0;
    }

    @Statistic(name = "size-in-bytes", tags = "local-offheap")
    @Override
    public long getOffHeapSizeInBytes() {
        // Reports occupied memory, whereas the Participant reports allocated memory to the pool.
        return map.getOccupiedMemory();
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return 0;
    }

    @Override
    public Status getStatus() {
        return status.get();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsKeyOnDisk(Object key) {
        return false;
    }

    @Override
    public boolean containsKeyOffHeap(Object key) {
        return containsKey(key);
    }

    @Override
    public boolean containsKeyInMemory(Object key) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void expireElements() {
        // Checks each key in turn and fires an expiry event only for elements this pass removed
        // itself.
        for (Iterator iterator = keySet().iterator(); iterator.hasNext();) {
            // The cast relies on the map's key set holding Serializable keys, as keySet's type
            // declares.
            Serializable key = (Serializable) iterator.next();
            Element element = expireElement(key);
            if (element != null) {
                cacheEventNotificationService.notifyElementExpiry(element, false);
            }
        }
    }

    protected Set<Serializable> keySet() {
        return map.keySet();
    }

    /**
     * Expires this element if it is indeed expired.
     *
     * @param key the key to check for
     * @return the element if it is expired and was removed, null otherwise
     */
    protected Element expireElement(final Object key) {
        // This goes through get, so expiry checks are also counted as hits and misses.
        Element value = get(key);
        // The two-argument remove takes effect only if the key still maps to this exact value, so
        // an element replaced after the get is neither removed nor reported.
        return (value != null && value.isExpired() && this.map.remove(key, value)) ? value : null;
    }

    @Override
    public void flush() throws IOException {
        //no-op
    }

    @Override
    public boolean bufferFull() {
        //no-op
        return false;
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        return null;
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
        //no-op
    }

    @Override
    public Object getInternalContext() {
        // Reads the field into a local so the null check and the return use the same reference.
        CacheLockProvider lp = lockProvider;
        if (lp == null) {
            lockProvider = lp = new LockProvider(map);
        }
        return lp;
    }

    @Override
    public Object getMBean() {
        return null;
    }

    public void handleOversizeMappingException(final Element e, final OversizeMappingException cause) {
        // Passes the element's key hash to shrinkOthers. A false result means nothing could be
        // freed, so the caller's retry loop ends with this exception instead of spinning.
        if(!map.shrinkOthers(e.getKey().hashCode())) {
            throw new CacheException("The element '" + e + "' is too large to be stored" +
                    " in this offheap store.", cause);
        }
    }

    public void handleCrossPoolEvictionException(final Element e, final CrossPoolEvictionException cause) {
        // A CrossPoolEvictionException is only expected when a pool is registered, so a missing
        // pool is treated as impossible.
        if (pool == null) {
            throw new AssertionError();
        }
        // Asks the pool's evictor to free space among the pool's accessors, passing this
        // participant and the key hash. False means no space was gained, which ends the caller's
        // retry loop.
        if (!pool.getEvictor().freeSpace(pool.getPoolAccessors(), 0, participant, e.getObjectKey().hashCode())) {
            throw new CacheException("The element '" + e + "' is too large to be stored" +
                    " in this offheap store.", cause);
        }
    }

    /**
     * Same handling for callers that have only a key hash rather than an Element.
     */
    public void handleCrossPoolEvictionException(final int keyHash, final CrossPoolEvictionException cause) {
        if (pool == null) {
            throw new AssertionError();
        }
        if (!pool.getEvictor().freeSpace(pool.getPoolAccessors(), 0, participant, keyHash)) {
            throw new CacheException("A binary element is too large to be stored" +
                    " in this offheap store.", cause);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw
     * handleNotSerializableException(...) and the method visibly ends there.
     */
    private RuntimeException handleNotSerializableException(final Element e) {
        return new CacheException("The element '" + e + "' is not serializable and" +
                " cannot be put into the offheap cache " + cacheName);
    }

    /**
     * Makes one ReadWriteLockSync per unit of map concurrency and picks one by the map's index for
     * a key, so keys with the same index share a lock. These locks are separate from the map's own
     * per-key locks.
     */
    private static class StripedReadWriteLockProvider implements StripedReadWriteLock {

        private final ReadWriteLockSync[] locks;
        private final EhcacheConcurrentOffHeapClockCache offHeapMap;

        /**
         * Creates a new StripedReadWriteLockProvider for the given OffHeapStore backing map, this provider can be used to
         * explicitly lock elements for atomic operations.
         *
         * @param map the offheap backing map
         */
        public StripedReadWriteLockProvider(EhcacheConcurrentOffHeapClockCache map) {
            offHeapMap = map;
            // The array size equals the map's concurrency, so every index getIndexFor returns must
            // fall below it.
            final int concurrency = map.getConcurrency();
            locks = new ReadWriteLockSync[concurrency];
            for (int i = 0; i < concurrency; i += 1) {
                locks[i] = new ReadWriteLockSync();
            }
        }

        @Override
        public ReadWriteLock getLockForKey(Object key) {
            return getSyncForKey(key).getReadWriteLock();
        }

        @Override
        public ReadWriteLockSync getSyncForKey(Object key) {
            return locks[offHeapMap.getIndexFor(key)];
        }

        @Override
        public List<ReadWriteLockSync> getAllSyncs() {
            // The list cannot be modified, but the syncs inside it are the same instances used by
            // getSyncForKey.
            return Collections.unmodifiableList(Arrays.asList(locks));
        }
    }

    /**
     * Each call wraps the map's own lock for the key in a new Sync. Locking through it therefore
     * excludes the store's writer and compare-style methods, which take that same lock.
     */
    private static class LockProvider implements CacheLockProvider {

        private final EhcacheConcurrentOffHeapClockCache offHeapMap;

        public LockProvider(EhcacheConcurrentOffHeapClockCache map) {
            this.offHeapMap = map;
        }

        @Override
        public Sync getSyncForKey(Object key) {
            return new ReadWriteLockSync(offHeapMap.getLock(key));
        }
    }

    /**
     * A non-static inner class, because it reads the enclosing store's map and get observer.
     */
    class Participant implements OffHeapPoolParticipant {

        private final EventRateSimpleMovingAverage hitRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);
        private final EventRateSimpleMovingAverage missRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);

        Participant() {
            OperationStatistic<StoreOperationOutcomes.GetOutcome> getStatistic = StatisticsManager.getOperationStatisticFor(getOperationObserver);
            // Routes HIT outcomes into hitRate and MISS outcomes into missRate, each a moving
            // average over one second.
            getStatistic.addDerivedStatistic(new OperationResultFilter<StoreOperationOutcomes.GetOutcome>(EnumSet.of(StoreOperationOutcomes.GetOutcome.HIT), hitRate));
            getStatistic.addDerivedStatistic(new OperationResultFilter<StoreOperationOutcomes.GetOutcome>(EnumSet.of(StoreOperationOutcomes.GetOutcome.MISS), missRate));
        }

        @Override
        public boolean evict(int count, long size, int excludedHash) {
            // count and size are ignored. The map is asked to shrink while sparing the excluded
            // hash, and its boolean tells the pool whether anything was freed.
            return map.tryShrinkOthers(excludedHash);
        }

        @Override
        public boolean evict(int count, long size) {
            return map.tryShrink();
        }

        @Override
        public long getSizeInBytes() {
            // Allocated memory, not the occupied memory that getOffHeapSizeInBytes reports.
            return map.getAllocatedMemory();
        }

        @Override
        public float getApproximateHitRate() {
            return hitRate.rate(TimeUnit.SECONDS).floatValue();
        }

        @Override
        public float getApproximateMissRate() {
            return missRate.rate(TimeUnit.SECONDS).floatValue();
        }

        @Override
        public long getApproximateCountSize() {
            return map.getSize();
        }
    }

    @Override
    public StripedReadWriteLock createStripedReadWriteLock() {
        // Each call builds a new provider with its own fresh set of locks.
        return new StripedReadWriteLockProvider(map);
    }

    public void registerMasterLocks(List<ReadWriteLockSync> masterLocks) {
        map.registerMasterLocks(masterLocks);
    }

    @Override
    public Element fault(final Object key, final boolean updateStats) {
        getOperationObserver.begin();
        // Null and non-Serializable keys are answered as a MISS without a map lookup.
        if (key == null || !(key instanceof Serializable)) {
            getOperationObserver.end(StoreOperationOutcomes.GetOutcome.MISS);
            return null;
        }

        // Fetching and pinning happen in one map call. flush unpins by key.
        Element e = map.getAndPin((Serializable)key);

        if (e == null) {
            getOperationObserver.end(StoreOperationOutcomes.GetOutcome.MISS);
        } else {
            getOperationObserver.end(StoreOperationOutcomes.GetOutcome.HIT);
        }

        return e;
    }

    @Override
    public boolean putFaulted(final Element element) {
        if(element == null) {
            return false;
        } else if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        putOperationObserver.begin();
        while (true) {
            try {
                // Uses the same retry and outcome logic as put, but stores the mapping pinned.
                if (this.map.putPinned(element.getKey(), element) == null) {
                    putOperationObserver.end(StoreOperationOutcomes.PutOutcome.ADDED);
                    return true;
                } else {
                    putOperationObserver.end(StoreOperationOutcomes.PutOutcome.UPDATED);
                    return false;
                }
            } catch (final OversizeMappingException ex) {
                handleOversizeMappingException(element, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(element, ex);
            }
        }
    }

    @Override
    public boolean flush(Element element) {
        if (element == null) {
            return false;
        } else if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        // Only the key's pin is cleared; nothing is written, and the result is the map's answer to
        // unpin.
        return map.unpin(element.getKey());
    }

    public boolean isFaulted(Object key) {
        return map.isPinned(key);
    }
}
