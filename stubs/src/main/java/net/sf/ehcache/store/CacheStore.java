/* Stand-in for the cache core's CacheStore: a caching tier in front of an authoritative tier. */
package net.sf.ehcache.store;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Reads fault entries from the authority into the caching tier; entries the caching tier evicts
 * are flushed back (released) in the authority. Writes go to the authority after the key leaves
 * the caching tier.
 */
public class CacheStore implements Store {

  private final CachingTier<Object, Element> cachingTier;
  private final AuthoritativeTier authority;

  public CacheStore(CachingTier<Object, Element> cachingTier, AuthoritativeTier authority) {
    this(cachingTier, authority, null);
  }

  /**
   * @param cacheConfiguration not needed by this stand-in
   */
  public CacheStore(CachingTier<Object, Element> cachingTier, AuthoritativeTier authority, CacheConfiguration cacheConfiguration) {
    this.cachingTier = cachingTier;
    this.authority = authority;
    cachingTier.addListener(new CachingTier.Listener<Object, Element>() {
      @Override
      public void evicted(Object key, Element value) {
        authority.flush(value);
      }
    });
  }

  private void invalidate(Object key) {
    Element cached = cachingTier.remove(key);
    if (cached != null) {
      authority.flush(cached);
    }
  }

  private Element read(final Object key, boolean updateStats) {
    if (key == null) {
      return null;
    }
    return cachingTier.get(key, new Callable<Element>() {
      @Override
      public Element call() {
        return authority.fault(key, updateStats);
      }
    }, updateStats);
  }

  public boolean put(Element element) {
    invalidate(element.getObjectKey());
    return authority.put(element);
  }

  public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
    invalidate(element.getObjectKey());
    return authority.putWithWriter(element, writerManager);
  }

  public Element get(Object key) {
    return read(key, true);
  }

  public Element getQuiet(Object key) {
    return read(key, false);
  }

  public List getKeys() {
    return authority.getKeys();
  }

  public Element remove(Object key) {
    invalidate(key);
    return authority.remove(key);
  }

  public Element removeWithWriter(Object key, CacheWriterManager writerManager) {
    invalidate(key);
    return authority.removeWithWriter(key, writerManager);
  }

  public void removeAll() {
    cachingTier.clear();
    authority.removeAll();
  }

  public Element putIfAbsent(Element element) {
    invalidate(element.getObjectKey());
    return authority.putIfAbsent(element);
  }

  public Element removeElement(Element element, ElementValueComparator comparator) {
    invalidate(element.getObjectKey());
    return authority.removeElement(element, comparator);
  }

  public boolean replace(Element old, Element element, ElementValueComparator comparator) {
    invalidate(element.getObjectKey());
    return authority.replace(old, element, comparator);
  }

  public Element replace(Element element) {
    invalidate(element.getObjectKey());
    return authority.replace(element);
  }

  public void dispose() {
    cachingTier.clear();
    authority.dispose();
  }

  public int getSize() {
    return authority.getSize();
  }

  public int getInMemorySize() {
    return cachingTier.getInMemorySize() + authority.getInMemorySize();
  }

  public int getOffHeapSize() {
    return cachingTier.getOffHeapSize() + authority.getOffHeapSize();
  }

  public int getOnDiskSize() {
    return authority.getOnDiskSize();
  }

  public int getTerracottaClusteredSize() {
    return authority.getTerracottaClusteredSize();
  }

  public long getInMemorySizeInBytes() {
    return cachingTier.getInMemorySizeInBytes() + authority.getInMemorySizeInBytes();
  }

  public long getOffHeapSizeInBytes() {
    return cachingTier.getOffHeapSizeInBytes() + authority.getOffHeapSizeInBytes();
  }

  public long getOnDiskSizeInBytes() {
    return authority.getOnDiskSizeInBytes();
  }

  public Status getStatus() {
    return authority.getStatus();
  }

  public boolean containsKey(Object key) {
    return cachingTier.contains(key) || authority.containsKey(key);
  }

  public boolean containsKeyOnDisk(Object key) {
    return authority.containsKeyOnDisk(key);
  }

  public boolean containsKeyOffHeap(Object key) {
    return authority.containsKeyOffHeap(key);
  }

  public boolean containsKeyInMemory(Object key) {
    return cachingTier.contains(key);
  }

  public void expireElements() {
    authority.expireElements();
  }

  public void flush() throws IOException {
    authority.flush();
  }

  public boolean bufferFull() {
    return authority.bufferFull();
  }

  public Policy getInMemoryEvictionPolicy() {
    return cachingTier.getEvictionPolicy();
  }

  public void setInMemoryEvictionPolicy(Policy policy) {
    cachingTier.setEvictionPolicy(policy);
  }

  public Object getInternalContext() {
    return authority.getInternalContext();
  }

  public Object getMBean() {
    return authority.getMBean();
  }

  public void setAttributeExtractors(Map<String, AttributeExtractor> extractors) {
    authority.setAttributeExtractors(extractors);
  }

  public Results executeQuery(StoreQuery query) {
    return authority.executeQuery(query);
  }

  public <T> Attribute<T> getSearchAttribute(String attributeName) {
    return authority.getSearchAttribute(attributeName);
  }

  public Set<Attribute> getSearchAttributes() {
    return authority.getSearchAttributes();
  }

  public boolean isSearchable() {
    return authority.isSearchable();
  }
}
