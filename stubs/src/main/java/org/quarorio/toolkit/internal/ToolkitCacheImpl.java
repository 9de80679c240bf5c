/* Stand-in for the cluster toolkit's clustered map and cache: one client's view of a map the server stores. */
package org.quarorio.toolkit.internal;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.quarorio.toolkit.ToolkitObjectType;
import org.quarorio.toolkit.cache.ToolkitCache;
import org.quarorio.toolkit.collections.ToolkitMap;
import org.quarorio.toolkit.internal.search.IndexedEntry;
import org.quarorio.toolkit.internal.search.ToolkitAttributeExtractorInternal;
import org.quarorio.toolkit.nonstop.NonStopConfigurationRegistry;
import org.quarorio.toolkit.search.QueryBuilder;
import org.quarorio.toolkit.search.attribute.ToolkitAttributeExtractor;

/**
 * A clustered map or cache. Each operation runs on the server's copy under its lock; puts run the
 * attribute extractor first, so a failing extractor leaves the map as it was.
 */
final class ToolkitCacheImpl<K, V> extends AbstractMap<K, V> implements ToolkitCache<K, V> {

  private final ToolkitServer                           server;
  private final StoredMap                               store;
  private final String                                  name;
  private final Class<K>                                keyClass;
  private final Class<V>                                valueClass;
  private final NonStopConfigurationRegistry            registry;
  private volatile ToolkitAttributeExtractor<K, V>      extractor;
  private volatile ToolkitMap<String, String>           attributeTypes;

  ToolkitCacheImpl(ToolkitServer server, String storeName, String name, Class<K> keyClass, Class<V> valueClass,
                   NonStopConfigurationRegistry registry) {
    this.server = server;
    this.store = server.storedMap(storeName);
    this.name = name;
    this.keyClass = keyClass;
    this.valueClass = valueClass;
    this.registry = registry;
  }

  @Override
  public int size() {
    return locked(s -> s.data.size());
  }

  @Override
  public boolean containsKey(Object key) {
    return locked(s -> s.data.containsKey(key));
  }

  @Override
  public V get(Object key) {
    return valueClass.cast(locked(s -> s.data.get(key)));
  }

  @Override
  public V put(K key, V value) {
    Map<String, Object> attributes = attributesFor(key, value);
    return locked(s -> {
      Object old = s.data.get(key);
      s.put(key, value, attributes);
      return valueClass.cast(old);
    });
  }

  @Override
  public V putIfAbsent(K key, V value) {
    Map<String, Object> attributes = attributesFor(key, value);
    return locked(s -> {
      if (s.data.containsKey(key)) { return valueClass.cast(s.data.get(key)); }
      s.put(key, value, attributes);
      return null;
    });
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    Map<String, Object> attributes = attributesFor(key, newValue);
    return locked(s -> {
      if (!s.data.containsKey(key) || !Objects.equals(s.data.get(key), oldValue)) { return false; }
      s.put(key, newValue, attributes);
      return true;
    });
  }

  @Override
  public V replace(K key, V value) {
    Map<String, Object> attributes = attributesFor(key, value);
    return locked(s -> {
      if (!s.data.containsKey(key)) { return null; }
      Object old = s.data.get(key);
      s.put(key, value, attributes);
      return valueClass.cast(old);
    });
  }

  @Override
  public V remove(Object key) {
    return locked(s -> {
      if (!s.data.containsKey(key)) { return null; }
      Object old = s.data.get(key);
      s.remove(key);
      return valueClass.cast(old);
    });
  }

  @Override
  public boolean remove(Object key, Object value) {
    return locked(s -> {
      if (!s.data.containsKey(key) || !Objects.equals(s.data.get(key), value)) { return false; }
      s.remove(key);
      return true;
    });
  }

  @Override
  public void clear() {
    locked(s -> {
      s.clear();
      return null;
    });
  }

  /**
   * A copy of the entries as they are now.
   */
  @Override
  public Set<Entry<K, V>> entrySet() {
    Map<K, V> copy = new LinkedHashMap<K, V>();
    locked(s -> {
      for (Entry<Object, Object> e : s.data.entrySet()) {
        copy.put(keyClass.cast(e.getKey()), valueClass.cast(e.getValue()));
      }
      return null;
    });
    // Unlike the live view that java.util.Map describes, the returned set is a snapshot. Later
    // writes by any client don't show in it, and removing through it or its iterator throws
    // UnsupportedOperationException. The keySet and values inherited from AbstractMap take a fresh
    // snapshot on each iteration, so removing through their iterators fails the same way.
    return Collections.unmodifiableMap(copy).entrySet();
  }

  @Override
  public void destroy() {
    server.locked(store, false, s -> {
      s.destroy();
      return null;
    });
  }

  @Override
  public void setAttributeExtractor(ToolkitAttributeExtractor<K, V> newExtractor) {
    ToolkitMap<String, String> types = null;
    if (newExtractor instanceof ToolkitAttributeExtractorInternal) {
      ToolkitAttributeExtractorInternal<K, V> internal = (ToolkitAttributeExtractorInternal<K, V>) newExtractor;
      types = internal.createAttributeMap();
      for (Entry<String, Class<?>> e : internal.getInitialTypeSchema().entrySet()) {
        types.putIfAbsent(e.getKey(), e.getValue().getName());
      }
    }
    attributeTypes = types;
    extractor = newExtractor;
  }

  @Override
  public QueryBuilder createQueryBuilder() {
    return new QueryBuilder(() -> Collections.<IndexedEntry> unmodifiableList(locked(StoredMap::indexedEntries)),
                            registry.getTimeoutForSearch(name, ToolkitObjectType.CACHE));
  }

  private Map<String, Object> attributesFor(K key, V value) {
    keyClass.cast(key);
    valueClass.cast(value);
    ToolkitAttributeExtractor<K, V> current = extractor;
    if (current == null) { return null; }
    Map<String, Object> attributes = current.attributesFor(key, value);
    if (attributes == ToolkitAttributeExtractor.DO_NOT_INDEX) { return null; }
    ToolkitMap<String, String> types = attributeTypes;
    Map<String, Object> stored = new HashMap<String, Object>();
    for (Entry<String, Object> e : attributes.entrySet()) {
      if (e.getValue() == null) {
        continue;
      }
      stored.put(e.getKey(), e.getValue());
      if (types != null) {
        types.putIfAbsent(e.getKey(), e.getValue().getClass().getName());
      }
    }
    return stored;
  }

  private <T> T locked(Function<StoredMap, T> operation) {
    return server.locked(store, true, operation);
  }
}
