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

import static net.sf.ehcache.statistics.StatisticBuilder.operation;

/**
 * Off-heap store backed by a clock cache. It serves as an authoritative tier through pinning:
 * fault pins, putFaulted stores pinned, flush unpins.
 */
public class OffHeapStore extends AbstractStore implements net.sf.ehcache.store.StripedReadWriteLockProvider, AuthoritativeTier, Store {

    private final String cacheName;
    private final OffHeapPool pool;
    private final OffHeapPoolParticipant participant;
    private final EhcacheConcurrentOffHeapClockCache map;
    private final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);
    private CacheLockProvider lockProvider;
    private final RegisteredEventListeners cacheEventNotificationService;

    private OperationObserver<StoreOperationOutcomes.GetOutcome> getOperationObserver
            = operation(StoreOperationOutcomes.GetOutcome.class).of(this).named("get").tag("local-offheap").build();

    private OperationObserver<StoreOperationOutcomes.PutOutcome> putOperationObserver
            = operation(StoreOperationOutcomes.PutOutcome.class).of(this).named("put").tag("local-offheap").build();

    private OperationObserver<StoreOperationOutcomes.RemoveOutcome> removeOperationObserver
            = operation(StoreOperationOutcomes.RemoveOutcome.class).of(this).named("remove").tag("local-offheap").build();

    public OffHeapStore(BackingMapFactory<EhcacheConcurrentOffHeapClockCache, OffHeapStore> factory, Ehcache cache, OffHeapPool pool,
                        SearchManager searchManger) {
        super(searchManger);
        this.cacheName = cache.getName();
        this.cacheEventNotificationService = cache.getCacheEventNotificationService();
        this.pool = pool;
        this.participant = new Participant();
        this.map = factory.create(this, participant);
        if (this.pool != null) {
            this.pool.registerParticipant(participant);
        }
        // The status starts uninitialised and is set once to alive here. The compare-and-set
        // cannot fail on a freshly constructed object.
        if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
            throw new AssertionError();
        }
    }

    @Override
    public boolean put(Element e) throws CacheException {
        if (e == null) {
            return false;
        }
        if (!e.isSerializable()) {
            throw handleNotSerializableException(e);
        }

        putOperationObserver.begin();
        // The loop retries until the put succeeds. Each failure first tries to free space, and the
        // handlers throw CacheException when nothing can be freed, so the loop ends either way.
        do {
            try {
                // A null previous value means a new mapping, so the put returns true. A replaced
                // mapping returns false.
                if (map.put(e.getKey(), e) == null) {
                    putOperationObserver.end(StoreOperationOutcomes.PutOutcome.ADDED);
                    return true;
                } else {
                    putOperationObserver.end(StoreOperationOutcomes.PutOutcome.UPDATED);
                    return false;
                }
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(e, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(e, ex);
            }
        } while (true);
    }

    @Override
    public boolean putWithWriter(Element e, CacheWriterManager cacheWriterManager) {
        // The key's map lock is held over both the store write and the writer call, so no other
        // locked operation on that key can slip in between.
        ReentrantReadWriteLock.WriteLock lock = map.getLock(e.getObjectKey()).writeLock();
        lock.lock();
        try {
            boolean result = put(e);
            if (cacheWriterManager != null) {
                cacheWriterManager.put(e);
            }
            return result;
        } finally {
            lock.unlock();
        }
    }
    @Override
    public Element get(Object key) {
        getOperationObserver.begin();
        // A null key counts as a miss and never reaches the map.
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

    @Override
    public Element getQuiet(Object key) {
        // Goes through get, so quiet reads still update the hit and miss statistics.
        return get(key);
    }

    @Override
    public List<?> getKeys() {
        return new SetAsList<Object>(map.keySet());
    }

    @Override
    public Element remove(Object key) {
        // A null key returns before the observer begins, so it is not counted.
        if (key == null) {
            return null;
        }
        removeOperationObserver.begin();
        try {
            return map.remove(key);
        } finally {
            // Always recorded as SUCCESS, even when the key was absent or the removal threw.
            removeOperationObserver.end(StoreOperationOutcomes.RemoveOutcome.SUCCESS);
        }
    }

    @Override
    public Element removeWithWriter(Object key, CacheWriterManager cacheWriterManager) throws CacheException {
        Lock l = map.getLock(key).writeLock();
        l.lock();
        try {
            Element result = remove(key);
            if (cacheWriterManager != null) {
                // The writer is told about the removal even when no element was present, with a
                // null element in the CacheEntry.
                cacheWriterManager.remove(new CacheEntry(key, result));
            }
            return result;
        } finally {
            l.unlock();
        }
    }

    @Override
    public void removeAll() throws CacheException {
        map.clear();
    }

    @Override
    public Element putIfAbsent(Element element) throws NullPointerException {
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        do {
            try {
                return map.putIfAbsent(element.getKey(), element);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(element, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(element, ex);
            }
        } while (true);
    }

    @Override
    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        Object key = element.getObjectKey();
        // The current value is read under the write lock, so the value returned is the one the
        // conditional remove matched.
        Lock l = map.getLock(key).writeLock();
        l.lock();
        try {
            Element value = map.get(key);
            if (map.remove(key, element, comparator)) {
                return value;
            } else {
                return null;
            }
        } finally {
            l.unlock();
        }
    }


    @Override
    public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        do {
            try {
                return map.replace(element.getKey(), old, element, comparator);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(element, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(element, ex);
            }
        } while (true);
    }

    @Override
    public Element replace(Element element) throws NullPointerException {
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        do {
            try {
                return map.replace(element.getKey(), element);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(element, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(element, ex);
            }
        } while (true);
    }

    @Override
    public void dispose() {
        // The compare-and-set makes dispose run only once. Repeated calls do not destroy the map
        // again.
        if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            map.destroy();
        }
    }

    @Override
    @Statistic(name = "size", tags = "local-offheap")
    public int getSize() {
        return map.size();
    }

    @Override
    public int getInMemorySize() {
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

    @Override
    @Statistic(name = "size-in-bytes", tags = "local-offheap")
    public long getOffHeapSizeInBytes() {
        return map.getOccupiedMemory();
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return 0L;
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

    @Override
    public void expireElements() {
        // Each key goes through get, so an expiry sweep also counts hits and misses. Keys are
        // assumed Serializable.
        for (Object o : keySet()) {
            Serializable key = (Serializable) o;
            Element element = expireElement(key);
            if (element != null) {
                cacheEventNotificationService.notifyElementExpiry(element, false);
            }
        }
    }

    protected Set<Serializable> keySet() {
        return map.keySet();
    }

    protected Element expireElement(Object key) {
        Element value = get(key);
        // The removal is conditional on the value just read. If another thread replaces the entry
        // first, nothing is removed and no expiry event fires.
        return (value != null && value.isExpired() && map.remove(key, value)) ? value : null;
    }


    @Override
    public void flush() throws IOException {
        //no-op
    }

    @Override
    public boolean bufferFull() {
        return false;
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        return null;
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {

    }

    @Override
    public Object getInternalContext() {
        // Created lazily without synchronisation. Concurrent first calls can create separate
        // providers, but each one takes its locks from the same map.
        CacheLockProvider lp = lockProvider;
        if (lp == null) {
            return (lockProvider = new LockProvider(map));
        }
        return lp;
    }

    @Override
    public Object getMBean() {
        return null;
    }

    public void handleOversizeMappingException(Element e, OversizeMappingException cause) {
        // shrinkOthers evicts from segments other than the one holding the key's hash. A false
        // result means no room could be made, so the put gives up.
        if (map.shrinkOthers(e.getKey().hashCode())) {
            //ok
        } else {
            throw new CacheException("The element '" + e + "' is too large to be stored" + " in this offheap store.", cause);
        }
    }

    public void handleCrossPoolEvictionException(Element e, CrossPoolEvictionException cause) {
        if (pool == null) {
            throw new AssertionError();
        }
        // Asks the pool's evictor to free space in other participants' accessors, passing the key
        // hash so this entry's own data is spared.
        if (pool.getEvictor().freeSpace(pool.getPoolAccessors(), 0, participant, e.getObjectKey().hashCode())) {
            //ok
        } else {
            throw new CacheException("The element '" + e + "' is too large to be stored" + " in this offheap store.", cause);
        }
    }

    public void handleCrossPoolEvictionException(int keyHash, CrossPoolEvictionException cause) {
        if (pool == null) {
            throw new AssertionError();
        }
        if (pool.getEvictor().freeSpace(pool.getPoolAccessors(), 0, participant, keyHash)) {
            //ok
        } else {
            throw new CacheException("A binary element is too large to be stored in this offheap store.", cause);
        }
    }

    private RuntimeException handleNotSerializableException(Element e) {
        return new CacheException("The element '" + e + "' is not serializable and" + " cannot be put into the offheap cache " + cacheName);
    }

    @Override
    public StripedReadWriteLock createStripedReadWriteLock() {
        return new StripedReadWriteLockProvider(map);
    }

    public void registerMasterLocks(List<ReadWriteLockSync> masterLocks) {
        map.registerMasterLocks(masterLocks);
    }

    @Override
    public Element fault(Object key, boolean updateStats) {
        getOperationObserver.begin();
        // Non-serializable or null keys cannot be stored off-heap, so they count as misses.
        if (key != null && key instanceof Serializable) {
            // The entry is pinned on read, which keeps it from clock eviction until flush unpins
            // it.
            Element e = map.getAndPin((Serializable) key);
            if (e == null) {
                getOperationObserver.end(StoreOperationOutcomes.GetOutcome.MISS);
            } else {
                getOperationObserver.end(StoreOperationOutcomes.GetOutcome.HIT);
            }
            return e;
        }

        getOperationObserver.end(StoreOperationOutcomes.GetOutcome.MISS);
        return null;
    }

    @Override
    public boolean putFaulted(Element e) {
        if (e == null) {
            return false;
        }
        if (!e.isSerializable()) {
            throw handleNotSerializableException(e);
        }

        putOperationObserver.begin();
        do {
            try {
                if (map.putPinned(e.getKey(), e) == null) {
                    putOperationObserver.end(StoreOperationOutcomes.PutOutcome.ADDED);
                    return true;
                } else {
                    putOperationObserver.end(StoreOperationOutcomes.PutOutcome.UPDATED);
                    return false;
                }
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(e, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(e, ex);
            }
        } while (true);
    }

    @Override
    public boolean flush(Element e) {
        if (e == null) {
            return false;
        }
        if (!e.isSerializable()) {
            throw handleNotSerializableException(e);
        }
        // Unpins the entry without writing anything; this marks the element as no longer faulted.
        return map.unpin(e.getKey());
    }

    public boolean isFaulted(Object key) {
        return map.isPinned(key);
    }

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

    private static class StripedReadWriteLockProvider implements StripedReadWriteLock {


        private final ReadWriteLockSync[] locks;
        private final EhcacheConcurrentOffHeapClockCache offHeapMap;

        public StripedReadWriteLockProvider(EhcacheConcurrentOffHeapClockCache map) {
            this.offHeapMap = map;
            // One lock per map segment. getIndexFor picks a lock by the key's segment, so keys in
            // the same segment share a lock. These locks are separate from the map's own segment
            // locks.
            int concurrency = map.getConcurrency();
            locks = new ReadWriteLockSync[concurrency];
            for (int i = 0; i < concurrency; ++i) {
                locks[i] = new ReadWriteLockSync();
            }
        }

        @Override
        public ReadWriteLock getLockForKey(final Object key) {
            return getSyncForKey(key).getReadWriteLock();
        }

        @Override
        public List<ReadWriteLockSync> getAllSyncs() {
            return Collections.unmodifiableList(Arrays.asList(locks));
        }

        @Override
        public ReadWriteLockSync getSyncForKey(final Object key) {
            return locks[offHeapMap.getIndexFor(key)];
        }
    }

    class Participant implements OffHeapPoolParticipant {
        /**
         * One-second moving averages, fed only by get outcomes, which the pool reads as hit and
         * miss rates.
         */
        private final EventRateSimpleMovingAverage hitRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);
        private final EventRateSimpleMovingAverage missRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);

        Participant() {
            OperationStatistic<StoreOperationOutcomes.GetOutcome> getStatistic = StatisticsManager.getOperationStatisticFor(getOperationObserver);
            // The hit and miss filters pick outcomes from the get observer, which also counts
            // fault.
            getStatistic.addDerivedStatistic(new OperationResultFilter<StoreOperationOutcomes.GetOutcome>(EnumSet.of(StoreOperationOutcomes.GetOutcome.HIT), hitRate));
            getStatistic.addDerivedStatistic(new OperationResultFilter<StoreOperationOutcomes.GetOutcome>(EnumSet.of(StoreOperationOutcomes.GetOutcome.MISS), missRate));
        }

        @Override
        public boolean evict(int count, long size, int excludedHash) {
            // Ignores the count and size requested. A single shrink attempt outside the excluded
            // hash's segment is the only answer.
            return map.shrinkOthers(excludedHash);
        }

        @Override
        public boolean evict(int count, long size) {
            return map.shrink();
        }

        @Override
        public long getSizeInBytes() {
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
}
