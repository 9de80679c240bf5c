/* Stand-in for the cache core's MemoryStore: the heap store over a SelectableConcurrentHashMap bounded by maxEntriesLocalHeap, with its backing factory and its index-free search manager. */
package net.sf.ehcache.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheConfigurationListener;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolParticipant;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;
import net.sf.ehcache.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Heap store. The backing map comes from a BackingFactory, holds at most the cache's
 * maxEntriesLocalHeap elements (0 means no bound) and follows later changes of it.
 */
public class MemoryStore extends AbstractStore implements CacheConfigurationListener, Store {

  private static final int CONCURRENCY = 16;

  protected final SelectableConcurrentHashMap map;
  private final Ehcache cache;
  private final PoolAccessor poolAccessor;
  private volatile Status status;

  protected MemoryStore(Ehcache cache, Pool pool, BackingFactory factory, SearchManager searchManager) {
    super(searchManager, cache.getName());
    this.cache = cache;
    this.poolAccessor = pool.createPoolAccessor(new Participant(), SizeOfPolicyConfiguration.resolveMaxDepth(cache),
        SizeOfPolicyConfiguration.resolveBehavior(cache) == SizeOfPolicyConfiguration.MaxDepthExceededBehavior.ABORT);
    int capacity = (int) Math.min(Integer.MAX_VALUE, cache.getCacheConfiguration().getMaxEntriesLocalHeap());
    this.map = factory.newBackingMap(poolAccessor, CONCURRENCY, capacity, cache.getCacheEventNotificationService());
    this.status = Status.STATUS_ALIVE;
  }

  /**
   * A heap store for the cache, wrapped for copies when its configuration asks for them.
   */
  public static Store create(Ehcache cache, Pool pool) {
    BruteForceSearchManager searchManager = new BruteForceSearchManager();
    MemoryStore memoryStore = new MemoryStore(cache, pool, new BasicBackingFactory(), searchManager);
    CacheConfiguration config = cache.getCacheConfiguration();
    config.addConfigurationListener(memoryStore);
    Store store = CopyingCacheStore.wrapIfCopy(memoryStore, config);
    searchManager.setMemoryStore(store);
    return store;
  }

  public boolean put(Element element) throws CacheException {
    return element != null && map.put(element.getObjectKey(), element, 0) == null;
  }

  /**
   * Stores the element and calls the writer under the key's write lock.
   */
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
    Lock lock = map.lockFor(element.getObjectKey()).writeLock();
    lock.lock();
    try {
      boolean added = put(element);
      if (writerManager != null) {
        writerManager.put(element);
      }
      return added;
    } finally {
      lock.unlock();
    }
  }

  public Element get(Object key) {
    return key == null ? null : map.get(key);
  }

  public Element getQuiet(Object key) {
    return get(key);
  }

  public List getKeys() {
    return new SetAsList<Object>(map.keySet());
  }

  public Element remove(Object key) {
    return key == null ? null : map.remove(key);
  }

  public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
    Lock lock = map.lockFor(key).writeLock();
    lock.lock();
    try {
      Element removed = remove(key);
      if (writerManager != null) {
        writerManager.remove(new CacheEntry(key, removed));
      }
      return removed;
    } finally {
      lock.unlock();
    }
  }

  public void removeAll() throws CacheException {
    map.clear();
  }

  public Element putIfAbsent(Element element) throws NullPointerException {
    return map.putIfAbsent(element.getObjectKey(), element, 0);
  }

  /**
   * Removes the stored element when the comparator finds its value equal to the given one.
   */
  public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
    Object key = element.getObjectKey();
    Lock lock = map.lockFor(key).writeLock();
    lock.lock();
    try {
      Element current = map.get(key);
      if (current != null && comparator.equals(element, current) && map.remove(key, current)) {
        return current;
      }
      return null;
    } finally {
      lock.unlock();
    }
  }

  public boolean replace(Element old, Element element, ElementValueComparator comparator)
      throws NullPointerException, IllegalArgumentException {
    Object key = element.getObjectKey();
    if (!key.equals(old.getObjectKey())) {
      throw new IllegalArgumentException("The keys of the two elements differ");
    }
    Lock lock = map.lockFor(key).writeLock();
    lock.lock();
    try {
      Element current = map.get(key);
      return current != null && comparator.equals(old, current) && map.replace(key, current, element);
    } finally {
      lock.unlock();
    }
  }

  public Element replace(Element element) throws NullPointerException {
    return map.replace(element.getObjectKey(), element);
  }

  public void dispose() {
    if (status == Status.STATUS_ALIVE) {
      status = Status.STATUS_SHUTDOWN;
      cache.getCacheConfiguration().removeConfigurationListener(this);
      flush();
      poolAccessor.unlink();
    }
  }

  public int getSize() {
    return map.size();
  }

  public int getInMemorySize() {
    return map.size();
  }

  public int getOffHeapSize() {
    return 0;
  }

  public int getOnDiskSize() {
    return 0;
  }

  public int getTerracottaClusteredSize() {
    return 0;
  }

  public long getInMemorySizeInBytes() {
    return Math.max(0, poolAccessor.getSize());
  }

  public long getOffHeapSizeInBytes() {
    return 0;
  }

  public long getOnDiskSizeInBytes() {
    return 0;
  }

  public Status getStatus() {
    return status;
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  public boolean containsKeyOnDisk(Object key) {
    return false;
  }

  public boolean containsKeyOffHeap(Object key) {
    return false;
  }

  public boolean containsKeyInMemory(Object key) {
    return map.containsKey(key);
  }

  /**
   * Removes the expired elements and reports each.
   */
  public void expireElements() {
    CacheConfiguration config = cache.getCacheConfiguration();
    RegisteredEventListeners listeners = cache.getCacheEventNotificationService();
    for (Element e : new ArrayList<Element>(map.values())) {
      if (e.isExpired(config) && map.remove(e.getObjectKey(), e)) {
        listeners.notifyElementExpiry(e, false);
      }
    }
  }

  /**
   * Nothing to write, the heap store keeps no files: flushing empties it (clear on flush).
   */
  public void flush() {
    removeAll();
  }

  public boolean bufferFull() {
    return false;
  }

  public Policy getInMemoryEvictionPolicy() {
    return map.getEvictionPolicy();
  }

  public void setInMemoryEvictionPolicy(Policy policy) {
    map.setEvictionPolicy(policy);
  }

  /**
   * A lock provider over the map's striped key locks.
   */
  public Object getInternalContext() {
    return new CacheLockProvider() {
      @Override
      public ReadWriteLockSync getSyncForKey(Object key) {
        return new ReadWriteLockSync(map.lockFor(key));
      }
    };
  }

  public Object getMBean() {
    return null;
  }

  @Override
  public void memoryCapacityChanged(long oldCapacity, long newCapacity) {
    map.setMaxSize(newCapacity);
    while (newCapacity > 0 && map.size() > newCapacity && map.evict(null)) {
      // shrink to the new bound
    }
  }

  /**
   * Answers the pool for this store.
   */
  private class Participant implements PoolParticipant {

    @Override
    public boolean evict(int count, long size) {
      for (int i = 0; i < count; i++) {
        if (!map.evict(null)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public float getApproximateHitRate() {
      return 0;
    }

    @Override
    public float getApproximateMissRate() {
      return 0;
    }

    @Override
    public long getApproximateCountSize() {
      return map.size();
    }
  }

  /**
   * Builds the backing map of a heap store.
   */
  public interface BackingFactory {

    SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int initialCapacity, float loadFactor, int stripes,
                                              int cacheCapacity, RegisteredEventListeners eventListener);

    SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int stripes, int cacheCapacity,
                                              RegisteredEventListeners eventListener);
  }

  /**
   * Plain SelectableConcurrentHashMap backing.
   */
  static class BasicBackingFactory implements BackingFactory {

    @Override
    public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int initialCapacity, float loadFactor,
                                                     int stripes, int cacheCapacity, RegisteredEventListeners eventListener) {
      return new SelectableConcurrentHashMap(poolAccessor, initialCapacity, loadFactor, stripes, cacheCapacity, eventListener);
    }

    @Override
    public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int stripes, int cacheCapacity,
                                                     RegisteredEventListeners eventListener) {
      return new SelectableConcurrentHashMap(poolAccessor, stripes, cacheCapacity, eventListener);
    }
  }

  /**
   * The heap store's search manager. It keeps no index, so it has nothing to do on writes; this
   * stand-in does not evaluate queries and refuses them.
   */
  public static class BruteForceSearchManager implements SearchManager {

    private volatile Store memoryStore;

    public void setMemoryStore(Store memoryStore) {
      this.memoryStore = memoryStore;
    }

    @Override
    public void put(String cacheName, int segmentId, Element element, byte[] serializedKey,
                    Map<String, AttributeExtractor> extractors, DynamicAttributesExtractor dynamicIndexer) {
      // nothing to index
    }

    @Override
    public void remove(String cacheName, Object uniqueKey, int segmentId, boolean isRemoval) {
      // nothing to index
    }

    @Override
    public void clear(String cacheName, int segmentId) {
      // nothing to index
    }

    @Override
    public Set<Attribute> getSearchAttributes(String cacheName) {
      return Collections.emptySet();
    }

    @Override
    public Results executeQuery(StoreQuery query, Map<String, AttributeExtractor> extractors,
                                DynamicAttributesExtractor dynIndexer) {
      throw new SearchException("Queries over the heap store " + memoryStore + " are not supported here");
    }
  }
}
