/* Stand-in for the cache core's store wrappers' common part: forwards every Store call to the wrapped store. */
package net.sf.ehcache.store;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Forwards to the wrapped store; wrappers override what they change.
 */
abstract class DelegatingStore<T extends Store> implements Store {

  protected final T store;

  DelegatingStore(T store) {
    this.store = store;
  }

  public boolean put(Element element) {
    return store.put(element);
  }

  public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
    return store.putWithWriter(element, writerManager);
  }

  public Element get(Object key) {
    return store.get(key);
  }

  public Element getQuiet(Object key) {
    return store.getQuiet(key);
  }

  public List getKeys() {
    return store.getKeys();
  }

  public Element remove(Object key) {
    return store.remove(key);
  }

  public Element removeWithWriter(Object key, CacheWriterManager writerManager) {
    return store.removeWithWriter(key, writerManager);
  }

  public void removeAll() {
    store.removeAll();
  }

  public Element putIfAbsent(Element element) {
    return store.putIfAbsent(element);
  }

  public Element removeElement(Element element, ElementValueComparator comparator) {
    return store.removeElement(element, comparator);
  }

  public boolean replace(Element old, Element element, ElementValueComparator comparator) {
    return store.replace(old, element, comparator);
  }

  public Element replace(Element element) {
    return store.replace(element);
  }

  public void dispose() {
    store.dispose();
  }

  public int getSize() {
    return store.getSize();
  }

  public int getInMemorySize() {
    return store.getInMemorySize();
  }

  public int getOffHeapSize() {
    return store.getOffHeapSize();
  }

  public int getOnDiskSize() {
    return store.getOnDiskSize();
  }

  public int getTerracottaClusteredSize() {
    return store.getTerracottaClusteredSize();
  }

  public long getInMemorySizeInBytes() {
    return store.getInMemorySizeInBytes();
  }

  public long getOffHeapSizeInBytes() {
    return store.getOffHeapSizeInBytes();
  }

  public long getOnDiskSizeInBytes() {
    return store.getOnDiskSizeInBytes();
  }

  public Status getStatus() {
    return store.getStatus();
  }

  public boolean containsKey(Object key) {
    return store.containsKey(key);
  }

  public boolean containsKeyOnDisk(Object key) {
    return store.containsKeyOnDisk(key);
  }

  public boolean containsKeyOffHeap(Object key) {
    return store.containsKeyOffHeap(key);
  }

  public boolean containsKeyInMemory(Object key) {
    return store.containsKeyInMemory(key);
  }

  public void expireElements() {
    store.expireElements();
  }

  public void flush() throws IOException {
    store.flush();
  }

  public boolean bufferFull() {
    return store.bufferFull();
  }

  public Policy getInMemoryEvictionPolicy() {
    return store.getInMemoryEvictionPolicy();
  }

  public void setInMemoryEvictionPolicy(Policy policy) {
    store.setInMemoryEvictionPolicy(policy);
  }

  public Object getInternalContext() {
    return store.getInternalContext();
  }

  public Object getMBean() {
    return store.getMBean();
  }

  public void setAttributeExtractors(Map<String, AttributeExtractor> extractors) {
    store.setAttributeExtractors(extractors);
  }

  public Results executeQuery(StoreQuery query) {
    return store.executeQuery(query);
  }

  public <V> Attribute<V> getSearchAttribute(String attributeName) {
    return store.getSearchAttribute(attributeName);
  }

  public Set<Attribute> getSearchAttributes() {
    return store.getSearchAttributes();
  }

  public boolean isSearchable() {
    return store.isSearchable();
  }
}
