package com.symelia.search;

/**
 * Settings of a {@link LuceneIndexManager}.
 */
public class Configuration {

  private final int indexesPerCache;
  private final int maxConcurrentQueries;
  private final boolean offHeap;
  private final boolean useRamDir;
  private final boolean useCommitThread;
  private final int offHeapFileSystemBlockSize;
  private final int offHeapFileSystemPageSize;
  /**
   * Defaults: access checks on, at most 1024 clauses.
   */
  private boolean doAccessChecks = true;
  private int maxClauseCount = 1024;
  private boolean disableStoredFieldCompression;
  /**
   * Both stay null until set; the index writers then keep Lucene's own merge scheduler and RAM
   * buffer size.
   */
  private Integer maxMergeThreadCount;
  private Integer maxRamBufferSize;

  /**
   * @param indexesPerCache Lucene indexes kept for one cache; a segment's entries go to index
   *          (segment id modulo this count), searches read them all
   * @param maxConcurrentQueries searches that may run at once; more wait
   * @param offHeap keep the index in direct (off-heap) buffers
   * @param useRamDir keep the index in heap buffers (when not off-heap); otherwise it is kept in files
   * @param useCommitThread commit every index once a second from a background thread; otherwise
   *          changes are committed at shutdown only
   * @param offHeapFileSystemConcurrency accepted for the off-heap layout; the buffer directory needs
   *          no striping
   * @param offHeapFileSystemBlockSize first (smallest) off-heap block of an index file, in bytes
   * @param offHeapFileSystemPageSize largest off-heap block of an index file, in bytes
   */
  public Configuration(int indexesPerCache, int maxConcurrentQueries, boolean offHeap, boolean useRamDir,
                       boolean useCommitThread, int offHeapFileSystemConcurrency, int offHeapFileSystemBlockSize,
                       int offHeapFileSystemPageSize) {
    // Nothing is checked here. The index manager treats indexesPerCache and maxConcurrentQueries
    // below 1 as 1.
    this.indexesPerCache = indexesPerCache;
    this.maxConcurrentQueries = maxConcurrentQueries;
    this.offHeap = offHeap;
    this.useRamDir = useRamDir;
    this.useCommitThread = useCommitThread;
    // When used, both sizes are rounded down to a power of two within the buffer limits, and a
    // page smaller than the block counts as the block. For example, 1000 bytes becomes 512.
    this.offHeapFileSystemBlockSize = offHeapFileSystemBlockSize;
    this.offHeapFileSystemPageSize = offHeapFileSystemPageSize;
  }

  /**
   * With access checks a search of a cache that has no index fails; without, it finds nothing.
   */
  public void setDoAccessChecks(boolean doAccessChecks) {
    this.doAccessChecks = doAccessChecks;
  }

  /** Most clauses one query may hold. */
  public void setMaxClauseCount(int maxClauseCount) {
    // LuceneIndexManager.init applies this through the static IndexSearcher.setMaxClauseCount, so
    // it holds for the whole JVM and the last manager initialised wins.
    this.maxClauseCount = maxClauseCount;
  }

  /** Stored fields get the fast, lighter compression instead of the strongest. */
  public void setDisableStoredFieldCompression(boolean disable) {
    this.disableStoredFieldCompression = disable;
  }

  /**
   * Merge threads per index part; merges may queue up to this count plus 5, which keeps the queue
   * above the thread count as Lucene requires.
   */
  public void setMaxMergeThreadCount(int count) {
    this.maxMergeThreadCount = count;
  }

  /** Memory, in MB, an index buffers before it flushes. */
  public void setMaxRamBufferSize(int megabytes) {
    // Passed to setRAMBufferSizeMB of every index part's writer.
    this.maxRamBufferSize = megabytes;
  }

  int getIndexesPerCache() {
    return indexesPerCache;
  }

  int getMaxConcurrentQueries() {
    return maxConcurrentQueries;
  }

  boolean isOffHeap() {
    return offHeap;
  }

  boolean isUseRamDir() {
    return useRamDir;
  }

  boolean isUseCommitThread() {
    return useCommitThread;
  }

  int getOffHeapFileSystemBlockSize() {
    return offHeapFileSystemBlockSize;
  }

  int getOffHeapFileSystemPageSize() {
    return offHeapFileSystemPageSize;
  }

  boolean isDoAccessChecks() {
    return doAccessChecks;
  }

  int getMaxClauseCount() {
    return maxClauseCount;
  }

  boolean isDisableStoredFieldCompression() {
    return disableStoredFieldCompression;
  }

  Integer getMaxMergeThreadCount() {
    return maxMergeThreadCount;
  }

  Integer getMaxRamBufferSize() {
    return maxRamBufferSize;
  }
}
