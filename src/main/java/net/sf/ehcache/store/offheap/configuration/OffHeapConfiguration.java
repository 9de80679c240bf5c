package net.sf.ehcache.store.offheap.configuration;

/**
 * Sizing of an off-heap area: its byte bound, the chunk sizes its memory is reserved in, and the
 * striping of the map built over it.
 */
public interface OffHeapConfiguration {

  /**
   * Byte bound of the whole area.
   */
  long getMaximumSize();

  int getMaximumChunkSize();

  int getMinimumChunkSize();

  /**
   * Number of segments of the map.
   */
  int getConcurrency();

  /**
   * Starting slot count of each segment's table.
   */
  int getInitialSegmentTableSize();

  /**
   * Bytes per data page of a segment.
   */
  int getSegmentDataPageSize();
}
