/*
 * Mirrors offheap storage engine events for one cache segment into the Lucene-backed search index.
 * Writes and recoveries put the element, its serialized key bytes and the configured attribute
 * extractors into the index. Frees remove the entry by key bytes, and clears wipe the whole
 * segment. Each indexing call first checks searchManager.shouldIndex(), so events pass through
 * untouched when indexing is off.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.offheapstore.storage.listener.RecoveryStorageEngineListener;
import com.symelia.offheapstore.storage.listener.RuntimeStorageEngineListener;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.search.attribute.AttributeExtractor;

public class SearchStorageEngineListener<K> implements RuntimeStorageEngineListener<K, Element>, RecoveryStorageEngineListener<K, Element> {

  /**
   * One extractor per configured search attribute, keyed by attribute name; built once in the
   * constructor and handed to every put.
   */
  private final Map<String, AttributeExtractor> extractors = new HashMap<String, AttributeExtractor>();
  private final LuceneIndexedSearchManager searchManager;
  private final String cacheName;
  private final int segmentId;
  private final CacheConfiguration config;

  public SearchStorageEngineListener(LuceneIndexedSearchManager searchManager, CacheConfiguration cacheConfig, int ehcacheSegmentId) {
    this.searchManager = searchManager;
    this.segmentId = ehcacheSegmentId;
    this.cacheName = cacheConfig.getName();
    this.config = cacheConfig;
    for (Map.Entry<String, SearchAttribute> entry : cacheConfig.getSearchable().getSearchAttributes().entrySet()) {
      extractors.put(entry.getKey(), entry.getValue().constructExtractor());
    }
  }

  /**
   * Deserializes the value and takes the key from the element rather than the key callable, then
   * indexes it through written. Checked exceptions are wrapped in RuntimeException; runtime
   * exceptions are rethrown unchanged.
   */
  public void recovered(Callable<? extends K> key, Callable<? extends Element> value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata, long encoding) {
    try {
      Element e = value.call();
      written((K)e.getObjectKey(), e, binaryKey, binaryValue, hash, metadata, encoding);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public void written(K key, Element value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata, long encoding) {
    if (searchManager.shouldIndex()) {
      searchManager.put(cacheName, this.segmentId, value, getBytes(binaryKey), extractors, config.getDynamicExtractor());
    }
  }

  public void freed(long encoding, int hash, ByteBuffer binaryKey, boolean removed) {
    if (searchManager.shouldIndex()) {
      searchManager.remove(cacheName, getBytes(binaryKey), segmentId, removed);
    }
  }

  public void cleared() {
    if (searchManager.shouldIndex()) {
      searchManager.clear(cacheName, segmentId);
    }
  }

  /**
   * Index entries are addressed by key bytes and segment, never by encoding, so relocating an
   * entry needs no index update.
   */
  public void copied(int hash, long oldEncoding, long newEncoding, int metadata) {
    // no-op
  }

  /**
   * Returns the backing array without copying only when it holds exactly the remaining bytes from
   * offset 0; otherwise it copies, which advances the buffer's position. Example: a heap buffer
   * over a 16-byte array at position 0 returns that array, but at position 4 it copies the 12
   * remaining bytes.
   */
  private static byte[] getBytes(ByteBuffer buf) {
    if (buf.hasArray() && buf.arrayOffset() == 0 && buf.remaining() == buf.array().length) {
      return buf.array();
    }

    byte [] rv = new byte[buf.remaining()];
    buf.get(rv);
    return rv;
  }
}
