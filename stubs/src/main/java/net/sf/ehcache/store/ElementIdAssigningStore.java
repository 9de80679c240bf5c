/* Stand-in for the cache core's ElementIdAssigningStore: gives each written element the next id of a sequence. */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.util.LongSequence;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Assigns element ids (used by search) before writes reach the wrapped store.
 */
public class ElementIdAssigningStore extends DelegatingStore<Store> {

  private final LongSequence sequence;

  public ElementIdAssigningStore(Store store, LongSequence sequence) {
    super(store);
    this.sequence = sequence;
  }

  private Element assign(Element e) {
    if (e != null) {
      ElementIdHelper.setId(e, sequence.next());
    }
    return e;
  }

  @Override
  public boolean put(Element element) {
    return super.put(assign(element));
  }

  @Override
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
    return super.putWithWriter(assign(element), writerManager);
  }

  @Override
  public Element putIfAbsent(Element element) {
    return super.putIfAbsent(assign(element));
  }

  @Override
  public boolean replace(Element old, Element element, ElementValueComparator comparator) {
    return super.replace(old, assign(element), comparator);
  }

  @Override
  public Element replace(Element element) {
    return super.replace(assign(element));
  }
}
