/* Stand-in for the cache core's OnHeapCachingTier: a heap caching tier bounded by the cache's maxEntriesLocalHeap, evicting the least recently used. */
package net.sf.ehcache.store.cachingtier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.store.CachingTier;
import net.sf.ehcache.store.Policy;

/**
 * Heap caching tier. A miss loads from the source; past the bound (0 means none) the least
 * recently used entry is removed and handed to the listeners. The policy is kept for callers that
 * ask for it; eviction is always least recently used.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class OnHeapCachingTier<K, V> implements CachingTier<K, V> {

  private final ConcurrentHashMap<K, Holder<V>> map = new ConcurrentHashMap<K, Holder<V>>();
  private final List<Listener<K, V>> listeners = new CopyOnWriteArrayList<Listener<K, V>>();
  private final AtomicLong clock = new AtomicLong();
  private final long maxEntries;
  private volatile Policy policy = Policy.LRU;

  public OnHeapCachingTier(long maxEntries) {
    this.maxEntries = maxEntries;
  }

  /**
   * A tier bounded by the cache's maxEntriesLocalHeap.
   */
  public static OnHeapCachingTier<Object, Element> createOnHeapCache(Ehcache cache, Pool onHeapPool) {
    // The pool is ignored, so only the entry count bounds this tier, unlike the cache core, which
    // sizes a byte-bounded heap through the pool.
    return new OnHeapCachingTier<Object, Element>(cache.getCacheConfiguration().getMaxEntriesLocalHeap());
  }

  @Override
  public V get(K key, Callable<V> source, boolean updateStats) {
    Holder<V> holder = map.get(key);
    if (holder != null) {
      holder.lastUse = clock.incrementAndGet();
      return holder.value;
    }
    V value;
    try {
      value = source.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new CacheException(e);
    }
    if (value == null) {
      return null;
    }
    Holder<V> fresh = new Holder<V>(value, clock.incrementAndGet());
    Holder<V> raced = map.putIfAbsent(key, fresh);
    if (raced != null) {
      return raced.value;
    }
    evictIfNeeded(key);
    return value;
  }

  private void evictIfNeeded(K justAdded) {
    while (maxEntries > 0 && map.size() > maxEntries) {
      Map.Entry<K, Holder<V>> victim = null;
      for (Map.Entry<K, Holder<V>> e : map.entrySet()) {
        if (!e.getKey().equals(justAdded) && (victim == null || e.getValue().lastUse < victim.getValue().lastUse)) {
          victim = e;
        }
      }
      if (victim == null) {
        return;
      }
      if (map.remove(victim.getKey(), victim.getValue())) {
        for (Listener<K, V> l : listeners) {
          l.evicted(victim.getKey(), victim.getValue().value);
        }
      }
    }
  }

  @Override
  public V remove(K key) {
    Holder<V> removed = map.remove(key);
    return removed == null ? null : removed.value;
  }

  @Override
  public void clear() {
    map.clear();
  }

  @Override
  public void addListener(Listener<K, V> listener) {
    listeners.add(listener);
  }

  @Override
  public int getInMemorySize() {
    return map.size();
  }

  @Override
  public int getOffHeapSize() {
    return 0;
  }

  @Override
  public boolean contains(K key) {
    return map.containsKey(key);
  }

  @Override
  public long getInMemorySizeInBytes() {
    // Always 0 in this stub, unlike the cache core, which reports the heap bytes its entries take.
    return 0;
  }

  @Override
  public long getOffHeapSizeInBytes() {
    return 0;
  }

  public void recalculateSize(K key) {
    // entries are counted, not sized
  }

  @Override
  public Policy getEvictionPolicy() {
    return policy;
  }

  @Override
  public void setEvictionPolicy(Policy policy) {
    this.policy = policy;
  }

  private static final class Holder<V> {
    private final V value;
    private volatile long lastUse;

    private Holder(V value, long lastUse) {
      this.value = value;
      this.lastUse = lastUse;
    }
  }
}
