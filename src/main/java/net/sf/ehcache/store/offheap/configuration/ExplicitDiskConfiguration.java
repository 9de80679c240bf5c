/*
 * Each of the three values is read once in createFor, and the instance is immutable afterwards.
 */
package net.sf.ehcache.store.offheap.configuration;

import static net.sf.ehcache.store.offheap.configuration.AdvancedConfigPropertyParser.getAdvancedIntConfigProperty;

/**
 * Striping of a disk store's map, taken from the advanced properties {@code disk.concurrency}
 * (default 16), {@code disk.initialSegmentTableSize} (default 128) and
 * {@code disk.segmentDataPageSize} (default 64KB).
 */
public final class ExplicitDiskConfiguration {

  private final int concurrency;
  private final int initialSegmentTableSize;
  private final int segmentDataPageSize;

  private ExplicitDiskConfiguration(int concurrency, int initialSegmentTableSize, int segmentDataPageSize) {
    this.concurrency = concurrency;
    this.initialSegmentTableSize = initialSegmentTableSize;
    this.segmentDataPageSize = segmentDataPageSize;
  }

  public static ExplicitDiskConfiguration createFor(String cacheName) {
    // Each value may carry a k, m or g unit. For example, setting disk.segmentDataPageSize to 128k
    // for this cache replaces the 64KB default. A value above the int range throws
    // IllegalArgumentException.
    return new ExplicitDiskConfiguration(getAdvancedIntConfigProperty("disk.concurrency", cacheName, 16),
        getAdvancedIntConfigProperty("disk.initialSegmentTableSize", cacheName, 128),
        getAdvancedIntConfigProperty("disk.segmentDataPageSize", cacheName, 64 * 1024));
  }

  public int getConcurrency() {
    return concurrency;
  }

  public int getInitialSegmentTableSize() {
    return initialSegmentTableSize;
  }

  public int getSegmentDataPageSize() {
    return segmentDataPageSize;
  }

  @Override
  public String toString() {
    // Multi-line text, one setting per line.
    return "Disk area\n Concurrency : " + concurrency + "\n Initial Segment Table Size : " + initialSegmentTableSize
        + " slots\n Segment Data Page Size : " + segmentDataPageSize + " bytes";
  }
}
