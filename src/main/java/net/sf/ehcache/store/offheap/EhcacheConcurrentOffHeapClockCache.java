package net.sf.ehcache.store.offheap;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory.EhcacheSegment;

/**
 * The off-heap store's map: elements striped over {@link EhcacheSegment}s, adding the
 * comparator-based conditional writes and the master locks.
 */
public class EhcacheConcurrentOffHeapClockCache extends ConcurrentOffHeapClockCache<Serializable, Element> {

  /**
   * The factory must build EhcacheSegment instances, because segment() and registerMasterLocks
   * cast to that type.
   */
  public EhcacheConcurrentOffHeapClockCache(Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory, int concurrency) {
    super(segmentFactory, concurrency);
  }

  /**
   * Removes the key only while it holds an element equal to {@code value} by the comparator.
   */
  public boolean remove(Object key, Element value, ElementValueComparator comparator) {
    return segment(key).remove(key, value, comparator);
  }

  /**
   * Replaces the key's element only while it equals {@code oldValue} by the comparator.
   */
  public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
    return segment(key).replace(key, oldValue, newValue, comparator);
  }

  /**
   * Hands each segment the write lock of the master lock at its index, one per segment.
   */
  public void registerMasterLocks(List<ReadWriteLockSync> masterLocks) {
    List<Segment<Serializable, Element>> segments = getSegments();
    if (masterLocks.size() != segments.size()) {
      throw new IllegalArgumentException(masterLocks.size() + " master locks for " + segments.size() + " segments");
    }
    // Locks are paired with segments by position, so masterLocks must follow the order getSegments
    // returns. Each segment receives only the write lock.
    for (int i = 0; i < segments.size(); i++) {
      ((EhcacheSegment) segments.get(i)).registerMasterLock(masterLocks.get(i).getReadWriteLock().writeLock());
    }
  }

  private EhcacheSegment segment(Object key) {
    return (EhcacheSegment) segmentFor(key);
  }
}
