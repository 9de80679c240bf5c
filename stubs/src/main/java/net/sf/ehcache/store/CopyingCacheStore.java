/* Stand-in for the cache core's CopyingCacheStore: copies elements (by serialization) on write and/or read. */
package net.sf.ehcache.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Stores copies of written elements when copyOnWrite is set and hands out copies of read ones when
 * copyOnRead is set.
 *
 * @param <T> the wrapped store type
 */
public class CopyingCacheStore<T extends Store> extends DelegatingStore<T> {

  private final boolean copyOnRead;
  private final boolean copyOnWrite;
  private final ClassLoader loader;

  public CopyingCacheStore(T store, boolean copyOnRead, boolean copyOnWrite, ClassLoader loader) {
    super(store);
    this.copyOnRead = copyOnRead;
    this.copyOnWrite = copyOnWrite;
    this.loader = loader;
  }

  public static boolean requiresCopy(CacheConfiguration config) {
    return config.isCopyOnRead() || config.isCopyOnWrite();
  }

  public static <T extends Store> CopyingCacheStore<T> wrap(T store, CacheConfiguration config) {
    return new CopyingCacheStore<T>(store, config.isCopyOnRead(), config.isCopyOnWrite(), config.getClassLoader());
  }

  /**
   * The store wrapped when the configuration asks for copies, else the store itself.
   */
  public static Store wrapIfCopy(Store store, CacheConfiguration config) {
    return requiresCopy(config) ? wrap(store, config) : store;
  }

  @Override
  public boolean put(Element element) {
    return super.put(forWrite(element));
  }

  @Override
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
    return super.putWithWriter(forWrite(element), writerManager);
  }

  @Override
  public Element get(Object key) {
    return forRead(super.get(key));
  }

  @Override
  public Element getQuiet(Object key) {
    return forRead(super.getQuiet(key));
  }

  @Override
  public Element remove(Object key) {
    return forRead(super.remove(key));
  }

  @Override
  public Element putIfAbsent(Element element) {
    return forRead(super.putIfAbsent(forWrite(element)));
  }

  @Override
  public boolean replace(Element old, Element element, ElementValueComparator comparator) {
    return super.replace(old, forWrite(element), comparator);
  }

  @Override
  public Element replace(Element element) {
    return forRead(super.replace(forWrite(element)));
  }

  private Element forWrite(Element e) {
    return copyOnWrite ? copy(e) : e;
  }

  private Element forRead(Element e) {
    return copyOnRead ? copy(e) : e;
  }

  /**
   * A serialized round trip of the element (its id included).
   */
  protected Element copy(Element e) {
    if (e == null) {
      return null;
    }
    try {
      // In this stub every copy is a plain Java serialization round trip, so each stored element
      // and its contents must be serializable. The cache's configured copy strategy is ignored,
      // although Ehcache's copying store copies through it.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bout)) {
        out.writeObject(e);
      }
      try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(bout.toByteArray()), loader)) {
        return (Element) in.readObject();
      }
    } catch (IOException | ClassNotFoundException ex) {
      throw new CacheException("Cannot copy element " + e, ex);
    }
  }

  /**
   * Resolves classes through the configured loader.
   */
  private static final class LoaderObjectInputStream extends ObjectInputStream {
    private final ClassLoader loader;

    LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
      super(in);
      this.loader = loader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      try {
        return Class.forName(desc.getName(), false, loader);
      } catch (ClassNotFoundException e) {
        return super.resolveClass(desc);
      }
    }
  }
}
