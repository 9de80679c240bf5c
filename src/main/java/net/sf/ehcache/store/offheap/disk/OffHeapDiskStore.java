/*
 * Keeps cache elements in a persistent off-heap clock cache map on disk and charges each insertion
 * to an on-disk pool accessor before writing it to the map. When the pool refuses, the element is
 * dropped and reported to listeners as evicted. Successful removals, expiries and evictions call
 * the accessor's delete. Get, put and remove outcomes go to operation observers, from which the
 * inner Participant derives hit and miss rates; the Participant also evicts entries from the map
 * on request. Fault and putFaulted mark entries with the PINNED metadata flag, which flush clears.
 * Status moves from uninitialised to alive in the constructor and to shutdown once, in dispose,
 * which closes the map and deletes the data file.
 */
package net.sf.ehcache.store.offheap.disk;

import static net.sf.ehcache.statistics.StatisticBuilder.operation;

import com.symelia.offheapstore.Metadata;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;
import net.sf.ehcache.config.SizeOfPolicyConfiguration.MaxDepthExceededBehavior;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolParticipant;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.AuthoritativeTier;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.StoreOperationOutcomes.GetOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.PutOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.RemoveOutcome;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

import org.quarorio.statistics.OperationStatistic;
import org.quarorio.statistics.Statistic;
import org.quarorio.statistics.StatisticsManager;
import org.quarorio.statistics.derived.EventRateSimpleMovingAverage;
import org.quarorio.statistics.derived.OperationResultFilter;
import org.quarorio.statistics.observer.OperationObserver;

public class OffHeapDiskStore extends AbstractStore implements AuthoritativeTier, Store {

    /**
     * Deleted by dispose after the map is closed.
     */
    protected final File dataFile;
    /**
     * Holds every entry and also supplies the per-key read-write locks used by the writer methods,
     * removeElement and LockProvider.
     */
    protected final EhcachePersistentConcurrentOffHeapClockCache map;
    private final RegisteredEventListeners eventService;
    protected final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);
    /**
     * Each insertion path calls add before touching the map; a result of -1 or less means the pool
     * refused the element.
     */
    protected final PoolAccessor onDiskPoolAccessor;
    private final PoolParticipant participant;
    private CacheLockProvider lockProvider;
    private final CacheConfiguration config;
    /**
     * Set once in the constructor; passed to every pool add, and when true Participant.evict
     * refuses to evict.
     */
    private volatile boolean cachePinned;

    /**
     * Field initializers run before the constructor body, so this observer already exists when the
     * constructor creates the Participant, which reads it.
     */
    private OperationObserver<GetOutcome> getOperationObserver = operation(GetOutcome.class).of(this).named("get").tag("local-disk").build();
    private OperationObserver<PutOutcome> putOperationObserver = operation(PutOutcome.class).of(this).named("put").tag("local-disk").build();
    private OperationObserver<RemoveOutcome> removeOperationObserver = operation(RemoveOutcome.class).of(this).named("remove").tag("local-disk").build();

    public OffHeapDiskStore(final File dataFile, final EhcachePersistentConcurrentOffHeapClockCache map,
                             final RegisteredEventListeners eventService, final Pool onDiskPool, final Ehcache cache,
                             final LuceneIndexedSearchManager searchManager) {
        super(searchManager, cache.getName());
        this.dataFile = dataFile;
        this.map = map;
        this.eventService = eventService;

        // Must come after the observer fields are built and before the pool accessor is created,
        // since both accessor branches take this participant.
        this.participant = new Participant();

        // An unbounded pool builds its own accessor from the cache's sizeof settings; the last
        // argument is true only when the max-depth behaviour is ABORT. Any other pool gets a
        // store-specific accessor that is explicitly registered with the pool.
        if (onDiskPool instanceof UnboundedPool) {
            this.onDiskPoolAccessor = onDiskPool.createPoolAccessor(participant,
                    SizeOfPolicyConfiguration.resolveMaxDepth(cache),
                    SizeOfPolicyConfiguration.resolveBehavior(cache).equals(MaxDepthExceededBehavior.ABORT));
        } else {        
            this.onDiskPoolAccessor = new OffHeapDiskStorePoolAccessor(onDiskPool, participant, this);
            onDiskPool.registerPoolAccessor(onDiskPoolAccessor);
        }

        this.config = cache.getCacheConfiguration();
        // The store is new, so the swap from uninitialised to alive always succeeds here.
        if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
            throw new AssertionError();
        }
        this.cachePinned = determineCachePinned(cache.getCacheConfiguration());
    }

    /**
     * No pinning config gives false and LOCALMEMORY gives false. INCACHE pins only when the cache
     * overflows to disk. Any other store value throws IllegalArgumentException, which aborts
     * construction.
     */
    private boolean determineCachePinned(CacheConfiguration cacheConfiguration) {
        PinningConfiguration pinningConfiguration = cacheConfiguration.getPinningConfiguration();
        if (pinningConfiguration == null) {
            return false;
        }
        switch(pinningConfiguration.getStore()) {
            case LOCALMEMORY:
                return false;
            case INCACHE:
                return cacheConfiguration.isOverflowToDisk();
            default:
                throw new IllegalArgumentException();
        }
    }
    
    @SuppressWarnings("unused")
    private boolean isPinned(Object key) {
        // We don't do pinning at the OffHeapDiskStore level
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean put(final Element element) throws CacheException {
        // A null element returns false before the observer begins, so nothing is recorded.
        if (element == null) {
            return false;
        }

        putOperationObserver.begin();

        // The pool is charged before the map write. For example, if add returns 0 the map is
        // written; if it returns -1 the element is never stored.
        if (onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1) {
            // A null previous mapping means a new key: ADDED and true. Otherwise the old value was
            // overwritten: UPDATED and false.
            if (map.put(element.getKey(), element) == null) {
                putOperationObserver.end(PutOutcome.ADDED);
                return true;
            } else {
                putOperationObserver.end(PutOutcome.UPDATED);
                return false;
            }
        } else {
            // On refusal, any older mapping for the key is removed so it cannot outlive the
            // rejected update. The call still records ADDED and returns true.
            map.remove(element.getObjectKey());
            this.eventService.notifyElementEvicted(element, false);
            putOperationObserver.end(PutOutcome.ADDED);
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        // The key's write lock covers both the store update and the writer call. The element must
        // be non-null, because getObjectKey runs before put's null check.
        WriteLock lock = map.getLock(element.getObjectKey()).writeLock();

        lock.lock();
        try {
            boolean newPut = put(element);
            if (writerManager != null) {
                // Runs after the store is updated. If the writer throws, the store change stays in
                // place and the finally block still releases the lock.
                writerManager.put(element);
            }
            return newPut;
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Element get(final Object key) {
        // Begins before the null check, so a null key is still counted as a MISS.
        getOperationObserver.begin();
        if (key == null) {
            getOperationObserver.end(GetOutcome.MISS);
            return null;
        }
        final Element result = map.get(key);
        if (result == null) {
            getOperationObserver.end(GetOutcome.MISS);
        } else {
            getOperationObserver.end(GetOutcome.HIT);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Element getQuiet(final Object key) {
        // Delegates to get, so quiet reads still count in hit and miss statistics.
        return get(key);
    }

    /**
     * {@inheritDoc}
     */
    public List<?> getKeys() {
        // Wraps the map's key set to satisfy the List return type.
        return new SetAsList(map.keySet());
    }

    /**
     * {@inheritDoc}
     */
    public Element remove(final Object key) {
        // A null key returns before the observer begins, so it records no outcome.
        if (key == null) {
            return null;
        }

        removeOperationObserver.begin();
        Element removedElement = map.remove(key);
        if (removedElement != null) {
            // The accessor is told only when an entry actually left the map.
            onDiskPoolAccessor.delete(0);
        }
        // SUCCESS is recorded even when the key was absent.
        removeOperationObserver.end(RemoveOutcome.SUCCESS);
        return removedElement;
    }

    /**
     * {@inheritDoc}
     */
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
        WriteLock lock = map.getLock(key).writeLock();

        lock.lock();
        try {
            Element removed = remove(key);
            if (writerManager != null) {
                // The writer is called even when nothing was stored, with a CacheEntry whose
                // element is null.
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
    public void removeAll() throws CacheException {
        // Empties the map first, then resets the pool accounting.
        map.clear();
        onDiskPoolAccessor.clear();
    }

    /**
     * {@inheritDoc}
     */
    public Element putIfAbsent(Element element) throws NullPointerException {
        // The pool is charged up front. If the key already exists, the map is unchanged, delete
        // undoes the charge and the existing element is returned. On refusal the map is untouched
        // and the new element itself is returned after the eviction event.
        if (onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1) {
            Element oldElement = map.putIfAbsent(element.getKey(), element);
            if (oldElement != null) {
                onDiskPoolAccessor.delete(0);
            }
            return oldElement;
        } else {
            this.eventService.notifyElementEvicted(element, false);
            return element;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        Lock l = map.getLock(element.getObjectKey()).writeLock();

        l.lock();
        try {
            // Read the stored value first so the element actually removed can be returned
            Element value = map.get(element.getObjectKey());
            // Succeeds only if the stored element matches the given one under the comparator;
            // returns null on a mismatch or when the key is absent.
            if (map.remove(element.getObjectKey(), element, comparator)) {
                onDiskPoolAccessor.delete(0);
                return value;
            } else {
                return null;
            }
        } finally {
            l.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean replace(Element old, Element element, ElementValueComparator comparator)
        throws NullPointerException, IllegalArgumentException {
        
        // Charges the pool first and undoes the charge with delete when the conditional replace
        // fails. A refused element fires an eviction event and returns false without touching the
        // map.
        if (onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1) {
            boolean replaced = map.replace(element.getKey(), old, element, comparator);
            if (!replaced) {
                onDiskPoolAccessor.delete(0);
            }
            return replaced;
        } else {
            this.eventService.notifyElementEvicted(element, false);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Element replace(Element element) throws NullPointerException {
        // Replaces only an existing key. A null result means nothing was stored, so the pool
        // charge is undone.
        if (onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1) {
            Element oldElement = map.replace(element.getKey(), element);
            if (oldElement == null) {
                onDiskPoolAccessor.delete(0);
            }
            return oldElement;
        } else {
            this.eventService.notifyElementEvicted(element, false);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        // Only the first call moves the status from alive to shutdown and releases resources;
        // later calls do nothing. If close throws, the file delete and the pool unlink are skipped
        // and the IOException is wrapped in a CacheException.
        if (this.status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            try {
                map.close();
                dataFile.delete();
                onDiskPoolAccessor.unlink();
            } catch (IOException e) {
                throw new CacheException("Failed to cleanly dispose the disk store", e);
            }
        }
    }

    /**
     * Entry count from the map, exported as the local-disk size statistic.
     */
    @Statistic(name="size", tags="local-disk")
    public int getSize() {
        return map.size();
    }

    /**
     * This is not a store tier!
     */
    public int getInMemorySize() {
        return 0;
    }

    /**
     * This is not a store tier!
     */
    public int getOffHeapSize() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int getOnDiskSize() {
        // Everything this store holds is on disk, so the on-disk count equals the total size.
        return getSize();
    }

    /**
     * This is not a store tier!
     */
    public int getTerracottaClusteredSize() {
        return 0;
    }

    /**
     * This is not a store tier
     */
    public long getInMemorySizeInBytes() {
        return 0L;
    }

    /**
     * This is not a store tier
     */
    public long getOffHeapSizeInBytes() {
        return 0L;
    }

    /**
     * {@inheritDoc}
     */
    public long getOccupiedMemory() {
        return this.map.getOccupiedMemory();
    }

    /**
     * {@inheritDoc}
     */
    @Statistic(name="size-in-bytes", tags="local-disk")
    public long getOnDiskSizeInBytes() {
        // A negative accessor size falls back to the map's own occupied-memory figure.
        if (onDiskPoolAccessor.getSize() < 0) {
            return this.map.getOccupiedMemory();
        } else {
            return onDiskPoolAccessor.getSize();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Status getStatus() {
        return status.get();
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKeyOnDisk(Object key) {
        return containsKey(key);
    }

    /**
     * This is not a store tier!
     */
    public boolean containsKeyOffHeap(Object key) {
        return false;
    }

    /**
     * This is not a store tier!
     */
    public boolean containsKeyInMemory(Object key) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void expireElements() {
        // Walks the live key set. The two-argument remove deletes only the exact expired value, so
        // a key rewritten after the read survives.
        Iterator<Serializable> iterator = this.map.keySet().iterator();
        while (iterator.hasNext()) {
            Serializable key = iterator.next();
            // This goes through get, so expiry scans are counted in the get hit/miss statistics. A
            // key removed since the iterator saw it reads as null and is skipped.
            Element value = get(key);
            if (value != null && value.isExpired() && map.remove(key, value)) {
                // Pool accounting and the expiry event happen only for entries this scan actually
                // removed.
                onDiskPoolAccessor.delete(0);
                eventService.notifyElementExpiry(value, false);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void flush() throws IOException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean bufferFull() {
        // Delegated to the map.
        return this.map.bufferFull();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Policy getInMemoryEvictionPolicy() {
        // No in-memory eviction policy applies here, and the setter below ignores its argument.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInMemoryEvictionPolicy(final Policy policy) {
    }

    /**
     * {@inheritDoc}
     */
    public Object getInternalContext() {
        // Created lazily on first request and cached in the field. Any instance builds its syncs
        // from the map's per-key locks.
        CacheLockProvider lp = this.lockProvider;
        if (lp == null) {
            this.lockProvider = lp = new LockProvider();
        }
        return lp;
    }

    /**
     * Gets the MBean representation for this store
     *
     * @return an MBean
     */
    @Override
    public Object getMBean() {
        return null; //not available.
    }


    /**
     * Each call wraps the map's lock for the key in a new ReadWriteLockSync, so external lock
     * holders contend with putWithWriter, removeWithWriter and removeElement.
     */
    class LockProvider implements CacheLockProvider {

        public Sync getSyncForKey(Object key) {
            return new ReadWriteLockSync(map.getLock(key));
        }

    }
    
    class Participant implements PoolParticipant {
        
        /**
         * Rates are computed over one-second windows from filtered get outcomes.
         */
        private final EventRateSimpleMovingAverage hitRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);
        private final EventRateSimpleMovingAverage missRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);
        
        Participant() {
            // Feeds HIT and MISS outcomes of the get observer into the two rates. This includes
            // calls from getQuiet, fault and expireElements, not just get.
            OperationStatistic<GetOutcome> getStatistic = StatisticsManager.getOperationStatisticFor(getOperationObserver);
            getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(GetOutcome.HIT), hitRate));
            getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(GetOutcome.MISS), missRate));
        }

        /**
         * A pinned cache never evicts. Otherwise the map's clock policy removes one entry at a
         * time, up to count. For example, count 3 with only two evictable entries removes two and
         * returns false.
         */
        public boolean evict(int count, long size) {
            if (cachePinned) {
                return false;
            } else {
                for (int i = 0; i < count; i++) {
                    Element evicted = map.evictOne();
                    if (evicted == null) {
                        return false;
                    } else {
                        onDiskPoolAccessor.delete(0);
                    }
                }
                return true;
            }
        }
        
        /**
         * {@inheritDoc}
         */
        public float getApproximateHitRate() {
            return hitRate.rate(TimeUnit.SECONDS).floatValue();
        }

        /**
         * {@inheritDoc}
         */
        public float getApproximateMissRate() {
            return missRate.rate(TimeUnit.SECONDS).floatValue();
        }

        /**
         * {@inheritDoc}
         */
        public long getApproximateCountSize() {
            // Count reported to the pool, taken from the map's getSize rather than size.
            return map.getSize();
        }
    }

    @Override
    public Element fault(Object key, boolean updateStats) {
        // Keys that are not Serializable cannot be in the map, so they are recorded as a MISS
        // without a lookup. A hit also pins the entry through getAndPin.
        getOperationObserver.begin();
        if (key instanceof Serializable) {
            Element e = map.getAndPin((Serializable)key);
            if(e == null) {
                getOperationObserver.end(GetOutcome.MISS);
            } else {
                getOperationObserver.end(GetOutcome.HIT);
            }
            return e;
        } else {
            getOperationObserver.end(GetOutcome.MISS);
            return null;
        }
    }

    @Override
    public boolean putFaulted(Element element) {
        // Same flow as put, but a successful store sets the PINNED metadata so isFaulted reports
        // the entry. A refused element still removes any older mapping and returns true.
        if (element == null) {
            return false;
        }

        putOperationObserver.begin();
        if (this.onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1) {
            if (map.put(element.getKey(), element, Metadata.PINNED) == null) {
                putOperationObserver.end(PutOutcome.ADDED);
                return true;
            } else {
                putOperationObserver.end(PutOutcome.UPDATED);
                return false;
            }
        } else {
            map.remove(element.getObjectKey());
            this.eventService.notifyElementEvicted(element, false);
            putOperationObserver.end(PutOutcome.ADDED);
            return true;
        }
    }

    /**
     * Clears the flag by passing 0 for the PINNED bits. Records no statistics and returns the
     * map's result.
     */
    @Override
    public boolean flush(Element element) {
        // clears the faulted (pinned) metadata flag
        return map.updateMetadata(element.getKey(), Metadata.PINNED, 0);
    }

    /**
     * True while the entry carries the PINNED flag set by fault or putFaulted and not yet cleared
     * by flush.
     */
    public boolean isFaulted(Object key) {
        return map.isPinned(key);
    }

}
