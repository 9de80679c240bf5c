/* Stand-in for the off-heap store library's OffHeapBufferStorageEngine: mappings in off-heap pages. */
package com.symelia.offheapstore.storage;

import com.symelia.offheapstore.paging.Page;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.util.Factory;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each mapping's record in a page of its own taken from the page source. The page source's
 * refusal is reported as "no room" (a null encoding), which the segment answers by evicting.
 */
public class OffHeapBufferStorageEngine<K, V> extends RecordStorageEngine<K, V> {

  private final PointerSize width;
  private final PageSource source;
  private final boolean thief;
  private final boolean victim;
  private final Map<Long, Page> pages = new HashMap<Long, Page>();
  private long nextEncoding;
  private long occupied;
  private long allocated;

  /**
   * @param pageSize the page size a packing engine would carve pages of; here each mapping has a
   *        page sized to fit it, so it is not needed
   */
  public static <K, V> Factory<OffHeapBufferStorageEngine<K, V>> createFactory(final PointerSize width, final PageSource source,
      int pageSize, final Portability<? super K> keyPortability, final Portability<? super V> valuePortability, final boolean thief,
      final boolean victim) {
    return new Factory<OffHeapBufferStorageEngine<K, V>>() {
      @Override
      public OffHeapBufferStorageEngine<K, V> newInstance() {
        return new OffHeapBufferStorageEngine<K, V>(width, source, keyPortability, valuePortability, thief, victim);
      }
    };
  }

  public OffHeapBufferStorageEngine(PointerSize width, PageSource source, Portability<? super K> keyPortability,
      Portability<? super V> valuePortability, boolean thief, boolean victim) {
    super(keyPortability, valuePortability);
    this.width = width;
    this.source = source;
    this.thief = thief;
    this.victim = victim;
  }

  @Override
  protected Long store(ByteBuffer record) {
    if (nextEncoding >= width.getMaxEncoding()) {
      return null;
    }
    Page page = source.allocate(record.remaining(), thief, victim);
    if (page == null) {
      return null;
    }
    ByteBuffer buffer = page.asByteBuffer().duplicate();
    buffer.clear();
    buffer.put(record.duplicate());
    long encoding = nextEncoding++;
    pages.put(encoding, page);
    occupied += record.remaining();
    allocated += page.size();
    return encoding;
  }

  @Override
  protected void free(long encoding) {
    Page page = pages.remove(encoding);
    if (page == null) {
      throw new IllegalArgumentException("No mapping for encoding " + encoding);
    }
    occupied -= HEADER + page.asByteBuffer().getInt(0) + page.asByteBuffer().getInt(4);
    allocated -= page.size();
    source.free(page);
  }

  @Override
  protected ByteBuffer record(long encoding) {
    Page page = pages.get(encoding);
    if (page == null) {
      throw new IllegalArgumentException("No mapping for encoding " + encoding);
    }
    ByteBuffer buffer = page.asByteBuffer().duplicate();
    buffer.clear();
    return buffer;
  }

  @Override
  public void destroy() {
    for (Page page : pages.values()) {
      source.free(page);
    }
    pages.clear();
    occupied = 0;
    allocated = 0;
  }

  @Override
  public long getAllocatedMemory() {
    return allocated;
  }

  @Override
  public long getOccupiedMemory() {
    return occupied;
  }

  @Override
  public String toString() {
    return "OffHeapBufferStorageEngine[mappings=" + pages.size() + ", occupied=" + occupied + ", allocated=" + allocated + "]";
  }
}
