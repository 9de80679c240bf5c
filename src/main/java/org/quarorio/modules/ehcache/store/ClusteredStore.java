/*
 * Maps an Ehcache store onto one clustered toolkit cache. Each key becomes its portable string
 * through the value mode handler, and each element becomes its element data; reads rebuild an
 * Element from the data the backend returns, using the caller's key. The comparator-based remove
 * and replace first read the current data and test it, then pass that same data to the backend's
 * conditional call, so a write that comes in between makes them fail. Local tier sizes are always
 * zero, and only dispose changes the status.
 */
package org.quarorio.modules.ehcache.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementData;
import net.sf.ehcache.Status;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.writer.CacheWriterManager;

import org.quarorio.modules.ehcache.ToolkitInstanceFactory;
import org.quarorio.toolkit.cache.ToolkitCache;

/**
 * A store whose elements live in a clustered cache, shared by every node of the cluster: each key
 * is stored by its portable form, each element as its data. Nothing is kept locally. Search is left
 * to subclasses.
 */
public abstract class ClusteredStore implements Store {

  protected final ToolkitInstanceFactory             toolkitInstanceFactory;
  protected final ToolkitCache<String, Serializable> backend;
  protected final ValueModeHandler                   valueModeHandler = new ValueModeHandler();
  private final CacheConfiguration                   cacheConfiguration;
  private volatile Policy                            policy;
  private volatile Status                            status           = Status.STATUS_ALIVE;

  /**
   * @param topology the cluster the store lives in; the clustered cache reaches it by itself
   */
  public ClusteredStore(ToolkitInstanceFactory toolkitInstanceFactory, Ehcache cache, CacheCluster topology) {
    this.toolkitInstanceFactory = toolkitInstanceFactory;
    this.cacheConfiguration = cache.getCacheConfiguration();
    // Getting the backend also records the cache in its meta info map, which is what later lets
    // the factory's destroy find and remove it.
    this.backend = toolkitInstanceFactory.getOrCreateToolkitCache(cache);
  }

  @Override
  public boolean put(Element element) throws CacheException {
    // The backend returns the previous data, so true means nothing was stored under this portable
    // key before.
    return backend.put(portableKey(element.getObjectKey()), valueModeHandler.createElementData(element)) == null;
  }

  @Override
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
    // The writer runs only after the store write; if the backend put throws, the writer never sees
    // the element.
    boolean added = put(element);
    if (writerManager != null) {
      writerManager.put(element);
    }
    return added;
  }

  @Override
  public Element get(Object key) {
    // Same as getQuiet: no access statistics or access times are updated here.
    return getQuiet(key);
  }

  @Override
  public Element getQuiet(Object key) {
    return element(key, backend.get(portableKey(key)));
  }

  @Override
  public List getKeys() {
    List<Object> keys = new ArrayList<Object>();
    for (String key : backend.keySet()) {
      // The backend holds portable strings, so each one is turned back into the caller's key
      // object.
      keys.add(valueModeHandler.getRealKeyObject(key));
    }
    return keys;
  }

  @Override
  public Element remove(Object key) {
    return element(key, backend.remove(portableKey(key)));
  }

  @Override
  public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
    Element removed = remove(key);
    if (writerManager != null) {
      // The entry carries whatever remove returned, which is built from null data when the key was
      // absent.
      writerManager.remove(new CacheEntry(key, removed));
    }
    return removed;
  }

  @Override
  public void removeAll() throws CacheException {
    backend.clear();
  }

  @Override
  public Element putIfAbsent(Element element) throws NullPointerException {
    Object key = element.getObjectKey();
    // Returns the element built from the data already stored, so a write happened only when the
    // backend returned no data.
    return element(key, backend.putIfAbsent(portableKey(key), valueModeHandler.createElementData(element)));
  }

  /**
   * Removes the stored element if the comparator finds it equal to the given one and no other write
   * came between.
   */
  @Override
  public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
    String key = portableKey(element.getObjectKey());
    Serializable data = backend.get(key);
    Element current = element(element.getObjectKey(), data);
    // If another node rewrote the key after the read above, remove(key, data) no longer matches
    // and null is returned even though the comparator agreed.
    if (current == null || !comparator.equals(current, element) || !backend.remove(key, data)) { return null; }
    return current;
  }

  @Override
  public boolean replace(Element old, Element element, ElementValueComparator comparator) {
    String key = portableKey(element.getObjectKey());
    Serializable data = backend.get(key);
    Element current = element(element.getObjectKey(), data);
    // As in removeElement, the backend replaces only when the stored data is still the exact data
    // read above.
    return current != null && comparator.equals(current, old)
           && backend.replace(key, data, valueModeHandler.createElementData(element));
  }

  @Override
  public Element replace(Element element) throws NullPointerException {
    Object key = element.getObjectKey();
    return element(key, backend.replace(portableKey(key), valueModeHandler.createElementData(element)));
  }

  /**
   * Leaves the clustered data to the cluster.
   */
  @Override
  public void dispose() {
    // Only the status changes; the clustered cache and its data stay, and removing them is left to
    // the instance factory's destroy.
    status = Status.STATUS_SHUTDOWN;
  }

  @Override
  public int getSize() {
    // Counts every entry in the clustered cache, the same figure as getTerracottaClusteredSize.
    return backend.size();
  }

  @Override
  public int getInMemorySize() {
    // Nothing is kept locally, so every local tier reports zero.
    return 0;
  }

  @Override
  public int getOffHeapSize() {
    return 0;
  }

  @Override
  public int getOnDiskSize() {
    return 0;
  }

  @Override
  public int getTerracottaClusteredSize() {
    return backend.size();
  }

  @Override
  public long getInMemorySizeInBytes() {
    return 0;
  }

  @Override
  public long getOffHeapSizeInBytes() {
    return 0;
  }

  @Override
  public long getOnDiskSizeInBytes() {
    return 0;
  }

  @Override
  public Status getStatus() {
    return status;
  }

  @Override
  public boolean containsKey(Object key) {
    return backend.containsKey(portableKey(key));
  }

  @Override
  public boolean containsKeyOnDisk(Object key) {
    return false;
  }

  @Override
  public boolean containsKeyOffHeap(Object key) {
    return false;
  }

  @Override
  public boolean containsKeyInMemory(Object key) {
    return false;
  }

  /**
   * Removes the elements that have expired under the cache's lifespan.
   */
  @Override
  public void expireElements() {
    for (Map.Entry<String, Serializable> e : backend.entrySet()) {
      // The check uses the cache configuration's lifespan; remove(key, value) keeps an entry that
      // was rewritten after this loop read it.
      Element element = element(valueModeHandler.getRealKeyObject(e.getKey()), e.getValue());
      if (element.isExpired(cacheConfiguration)) {
        backend.remove(e.getKey(), e.getValue());
      }
    }
  }

  @Override
  public void flush() {
    //
  }

  @Override
  public boolean bufferFull() {
    return false;
  }

  @Override
  public Policy getInMemoryEvictionPolicy() {
    // The policy is only stored and returned; nothing in this store evicts by it.
    return policy;
  }

  @Override
  public void setInMemoryEvictionPolicy(Policy policy) {
    this.policy = policy;
  }

  @Override
  public Object getInternalContext() {
    return null;
  }

  @Override
  public Object getMBean() {
    return null;
  }

  private String portableKey(Object key) {
    return valueModeHandler.createPortableKey(key);
  }

  private Element element(Object key, Serializable data) {
    // The cast holds because put, putIfAbsent and replace write only the values made by
    // createElementData.
    return valueModeHandler.createElement(key, (ElementData) data);
  }
}
