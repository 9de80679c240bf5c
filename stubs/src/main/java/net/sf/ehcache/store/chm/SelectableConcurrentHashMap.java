/* Stand-in for the cache core's SelectableConcurrentHashMap: the heap store's map, bounded by an entry count, with striped key locks and sampled eviction. */
package net.sf.ehcache.store.chm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.Policy;

/**
 * Elements by key. Writes are charged to the pool accessor (a refused element is reported evicted
 * and not stored). Past the maximum size (0 means none) one sampled victim per added entry is
 * evicted by the policy and reported to the listeners. Subclasses may override the write methods.
 */
public class SelectableConcurrentHashMap {

  private static final int SAMPLE_SIZE = 30;

  protected final PoolAccessor poolAccessor;
  protected final RegisteredEventListeners cacheEventNotificationService;
  private final ConcurrentHashMap<Object, Element> map;
  private final ReentrantReadWriteLock[] locks;
  private volatile long maxSize;
  private volatile Policy policy = Policy.LRU;

  public SelectableConcurrentHashMap(PoolAccessor poolAccessor, int initialCapacity, float loadFactor, int concurrency,
                                     long maximumSize, RegisteredEventListeners cacheEventNotificationService) {
    this.poolAccessor = poolAccessor;
    this.cacheEventNotificationService = cacheEventNotificationService;
    this.map = new ConcurrentHashMap<Object, Element>(initialCapacity, loadFactor, concurrency);
    this.locks = new ReentrantReadWriteLock[concurrency];
    for (int i = 0; i < concurrency; i++) {
      locks[i] = new ReentrantReadWriteLock();
    }
    this.maxSize = maximumSize;
  }

  public SelectableConcurrentHashMap(PoolAccessor poolAccessor, int concurrency, long maximumSize,
                                     RegisteredEventListeners cacheEventNotificationService) {
    this(poolAccessor, 16, 0.75f, concurrency, maximumSize, cacheEventNotificationService);
  }

  public Element get(Object key) {
    return map.get(key);
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  public int size() {
    return map.size();
  }

  public Set<Object> keySet() {
    return map.keySet();
  }

  public Collection<Element> values() {
    return map.values();
  }

  /**
   * Stores the element and returns the one it replaced.
   */
  public Element put(Object key, Element element, long sizeOf) {
    // In this stub sizeOf is ignored, the element is charged to the pool here, and a removal frees
    // 0 bytes. In the cache core the caller charges the pool and passes the size in, and a removal
    // frees that recorded size.
    if (!charge(key, element)) {
      return remove(key);
    }

    Element old = map.put(key, element);
    if (old == null) {
      evictIfNeeded(element);
    } else {
      poolAccessor.delete(0);
    }
    return old;
  }

  public Element putIfAbsent(Object key, Element element, long sizeOf) {
    if (!charge(key, element)) {
      return null;
    }

    Element old = map.putIfAbsent(key, element);
    if (old == null) {
      evictIfNeeded(element);
    } else {
      poolAccessor.delete(0);
    }
    return old;
  }

  public Element replace(Object key, Element element) {
    return map.replace(key, element);
  }

  public boolean replace(Object key, Element oldElement, Element newElement) {
    return map.replace(key, oldElement, newElement);
  }

  public Element remove(Object key) {
    Element old = map.remove(key);
    if (old != null) {
      poolAccessor.delete(0);
    }
    return old;
  }

  public boolean remove(Object key, Element value) {
    boolean removed = map.remove(key, value);
    if (removed) {
      poolAccessor.delete(0);
    }
    return removed;
  }

  public void clear() {
    map.clear();
    poolAccessor.clear();
  }

  /**
   * Up to size elements, starting at a point chosen by the key hint.
   */
  public Element[] getRandomValues(int size, Object keyHint) {
    // The same hint and contents always give the same sample in this stub, unlike the cache core,
    // whose sample has a random part.
    List<Element> all = new ArrayList<Element>(map.values());
    if (all.isEmpty()) {
      return new Element[0];
    }
    int start = Math.floorMod(keyHint == null ? 0 : keyHint.hashCode(), all.size());
    int n = Math.min(size, all.size());
    Element[] sample = new Element[n];
    for (int i = 0; i < n; i++) {
      sample[i] = all.get((start + i) % all.size());
    }
    return sample;
  }

  public void setMaxSize(long maxSize) {
    this.maxSize = maxSize;
  }

  public Policy getEvictionPolicy() {
    return policy;
  }

  public void setEvictionPolicy(Policy policy) {
    this.policy = policy;
  }

  public ReentrantReadWriteLock lockFor(Object key) {
    return locks[Math.floorMod(key == null ? 0 : key.hashCode(), locks.length)];
  }

  /**
   * Evicts one element chosen by the policy, never the given one; false when none could go.
   */
  public boolean evict(Element justAdded) {
    Element victim = policy.selectedBasedOnPolicy(getRandomValues(SAMPLE_SIZE, justAdded), justAdded);
    if (victim != null && remove(victim.getObjectKey(), victim)) {
      cacheEventNotificationService.notifyElementEvicted(victim, false);
      return true;
    }
    return false;
  }

  private boolean charge(Object key, Element element) {
    if (poolAccessor.add(key, element.getObjectValue(), element, false) < 0) {
      cacheEventNotificationService.notifyElementEvicted(element, false);
      return false;
    }
    return true;
  }

  private void evictIfNeeded(Element justAdded) {
    while (maxSize > 0 && map.size() > maxSize && evict(justAdded)) {
      // one victim per pass
    }
  }
}
