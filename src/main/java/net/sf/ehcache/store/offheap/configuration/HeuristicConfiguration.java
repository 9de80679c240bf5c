package net.sf.ehcache.store.offheap.configuration;

import static net.sf.ehcache.store.offheap.configuration.AdvancedConfigPropertyParser.getAdvancedIntConfigProperty;

/**
 * Off-heap sizing derived from a byte bound. Each segment is given at least 256KB of its share, up
 * to 16 segments; tables start with one slot per 4KB of a segment's share (between 16 and 128);
 * chunks are at most 1GB and data pages at most 1MB. Every value can be overridden through
 * {@link AdvancedConfigPropertyParser}.
 */
public class HeuristicConfiguration implements OffHeapConfiguration {

  private static final int MAX_CONCURRENCY = 16;
  private static final long MIN_SEGMENT_SHARE = 256 * 1024;
  private static final int MAX_CHUNK = 1 << 30;
  private static final int MAX_PAGE = 1 << 20;

  private final String name;
  private final long maximumSize;
  private final int maximumChunkSize;
  private final int minimumChunkSize;
  private final int concurrency;
  private final int initialSegmentTableSize;
  private final int segmentDataPageSize;

  /**
   * Sizing for a map that owns the whole bound.
   */
  public HeuristicConfiguration(String name, long maximumSize) {
    this(name, maximumSize, maximumSize);
  }

  /**
   * @param mapShare the part of the bound one map is expected to use, which decides its striping
   */
  protected HeuristicConfiguration(String name, long maximumSize, long mapShare) {
    if (maximumSize <= 0) {
      throw new IllegalArgumentException("Off-heap size for " + name + " must be positive, was " + maximumSize);
    }
    this.name = name;
    this.maximumSize = maximumSize;
    // The chunk cap of 1 << 30 (1073741824 bytes) also keeps the int cast in range for bounds over
    // 2GB. For example, a 64MB bound gives 67108864.
    this.maximumChunkSize = getAdvancedIntConfigProperty("maximumChunkSize", name, (int) Math.min(maximumSize, MAX_CHUNK));
    // This is read after maximumChunkSize, so an overridden maximum lowers the default minimum
    // when it is under 4096.
    this.minimumChunkSize = getAdvancedIntConfigProperty("minimumChunkSize", name, Math.min(maximumChunkSize, 4096));
    int segments = 1;
    // Segments double while each would still get at least 256KB. A 1MB share gives 4 segments
    // (256KB each), a share under 512KB stays at 1, and 64MB or more reaches 16.
    while (segments < MAX_CONCURRENCY && mapShare / (segments * 2) >= MIN_SEGMENT_SHARE) {
      segments *= 2;
    }
    this.concurrency = getAdvancedIntConfigProperty("concurrency", name, segments);
    // This uses the possibly overridden concurrency, not the heuristic count.
    long segmentShare = Math.max(1, mapShare / concurrency);
    // One slot per 4KB, clamped to 16..128. For example, a 256KB share gives 64, 1MB gives 256
    // capped to 128, and 32KB gives 8 raised to 16.
    this.initialSegmentTableSize = getAdvancedIntConfigProperty("initialSegmentTableSize", name, (int) Math.max(16, Math.min(128, segmentShare / 4096)));
    // A page never exceeds the segment's share, the maximum chunk or 1MB. For example, a 256KB
    // share gives 262144.
    this.segmentDataPageSize = getAdvancedIntConfigProperty("segmentDataPageSize", name, (int) Math.min(Math.min(segmentShare, maximumChunkSize), MAX_PAGE));
  }

  public long getMaximumSize() {
    return maximumSize;
  }

  public int getMaximumChunkSize() {
    return maximumChunkSize;
  }

  public int getMinimumChunkSize() {
    return minimumChunkSize;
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
    return "Off-heap area " + name + "\n Maximum Size : " + maximumSize + " bytes\n Chunk Sizes : " + minimumChunkSize + " to "
        + maximumChunkSize + " bytes\n Concurrency : " + concurrency + "\n Initial Segment Table Size : " + initialSegmentTableSize
        + " slots\n Segment Data Page Size : " + segmentDataPageSize + " bytes";
  }
}
