/*
 * Adapts the serializable delegate to the off-heap store's key portability. Keys are encoded and
 * decoded directly, without the base class's length framing.
 */
package net.sf.ehcache.store.offheap.portability;

import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.config.CacheConfiguration;

/**
 * Encodes cache keys with the serializable delegate.
 */
public class EhcacheKeyPortability extends AbstractEhcachePortability implements Portability<Serializable> {

  /**
   * Keys resolved through the cache's class loader.
   */
  public EhcacheKeyPortability(CacheConfiguration cacheConfiguration) {
    // The delegate resolves classes through the cache configuration's class loader.
    super(new SerializablePortability(cacheConfiguration.getClassLoader()));
  }

  /**
   * Lets a subclass supply its own delegate, such as a persistent one.
   */
  public EhcacheKeyPortability(SerializablePortability delegate) {
    super(delegate);
  }

  @Override
  public ByteBuffer encode(Serializable key) {
    return getDelegate().encode(key);
  }

  @Override
  public Serializable decode(ByteBuffer buffer) {
    return getDelegate().decode(buffer);
  }

  @Override
  public boolean equals(Object key, ByteBuffer buffer) {
    // Decodes the stored key and compares it with the given key's equals, so key must be non-null.
    return key.equals(decode(buffer));
  }
}
