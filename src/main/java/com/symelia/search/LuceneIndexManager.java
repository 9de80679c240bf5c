/*
 * Keeps one Lucene search index per cache and answers searches over it. Each cache gets a
 * CacheIndex of one or more parts, each with a directory, a writer and a searcher manager.
 * Updates, removals and clears go to the part picked by the segment id. A search reads all parts
 * through one MultiReader, loads only the stored fields it needs into Rows, feeds the aggregators,
 * then sorts, groups and trims the rows. The storage kind (page-source pages, direct buffers, heap
 * buffers or files) is fixed at construction, and init must run before file-based indexes are
 * reopened or the commit thread starts.
 */
package com.symelia.search;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.codecs.lucene912.Lucene912Codec;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.ByteBuffersDataOutput;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FilterDirectory;
import org.apache.lucene.store.SingleInstanceLockFactory;
import org.slf4j.Logger;

import com.symelia.offheapstore.paging.Page;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.search.SearchBuilder.StackOperation;
import com.symelia.search.aggregator.Aggregator;

/**
 * The search index: one Lucene index (split into {@link Configuration#getIndexesPerCache} parts) per
 * cache, holding a document per key with the key's value id, its segment and typed attributes.
 * File-based indexes live in a folder per cache under the index directory and are opened again by
 * {@link #init}; heap and off-heap ones last as long as this manager. Changes are visible to the
 * next search at once; they are committed at {@link #shutdown} or by the commit thread.
 */
public class LuceneIndexManager {

  private final File indexDir;
  private final boolean recreate;
  private final Logger logger;
  private final Configuration cfg;
  private final boolean offHeap;
  private final PageSource pageSource;
  /**
   * Bounds the searches running at once in CacheIndex.find; a zero or negative setting still gets
   * one permit, so searches then run one at a time.
   */
  private final Semaphore querySlots;
  /**
   * One CacheIndex per cache name, made lazily by index(), dropped by destroy and emptied by
   * shutdown.
   */
  private final ConcurrentMap<String, CacheIndex> indexes = new ConcurrentHashMap<String, CacheIndex>();
  /**
   * Attribute classes fixed by initIndexSchema; a cache with no entry here gets no type checks in
   * update.
   */
  private final ConcurrentMap<String, Map<String, Class<?>>> schemas = new ConcurrentHashMap<String, Map<String, Class<?>>>();
  /**
   * Volatile so that shutdown sees the executor stored by init, even when called from another
   * thread.
   */
  private volatile ScheduledExecutorService committer;

  /**
   * @param indexDir folder of the file-based indexes
   * @param recreate drop whatever indexes {@code indexDir} holds at {@link #init} instead of opening
   *          them again
   */
  public LuceneIndexManager(File indexDir, boolean recreate, LoggerFactory loggerFactory, Configuration cfg) {
    // A null page source leaves the off-heap choice to the configuration alone.
    this(indexDir, recreate, loggerFactory, cfg, null);
  }

  /**
   * An index kept off-heap: in pages of the page source when one is given, else in direct buffers
   * when the configuration asks for it.
   */
  public LuceneIndexManager(File indexDir, boolean recreate, LoggerFactory loggerFactory, Configuration cfg, PageSource pageSource) {
    this.indexDir = indexDir;
    this.recreate = recreate;
    this.logger = loggerFactory.getLogger(LuceneIndexManager.class);
    this.cfg = cfg;
    // A page source forces off-heap storage whatever the configuration says.
    this.offHeap = cfg.isOffHeap() || pageSource != null;
    this.pageSource = pageSource;
    this.querySlots = new Semaphore(Math.max(1, cfg.getMaxConcurrentQueries()));
  }

  /**
   * Files are used only when neither off-heap nor heap buffers are chosen; the folder handling in
   * init, destroy and CacheIndex depends on this.
   */
  private boolean inFiles() {
    return !offHeap && !cfg.isUseRamDir();
  }

  /**
   * Opens the indexes found in the index directory (or drops them when recreating) and starts the
   * commit thread if configured.
   */
  public void init() throws IOException {
    // This is a static Lucene setting, so it applies to every IndexSearcher in the JVM, not only
    // to this manager's.
    IndexSearcher.setMaxClauseCount(cfg.getMaxClauseCount());
    if (inFiles()) {
      if (!indexDir.isDirectory() && !indexDir.mkdirs()) {
        throw new IOException("Could not create index directory " + indexDir.getAbsolutePath());
      }
      // Cleaning runs before the listing below, so the loop only reopens folders that remain after
      // it.
      if (recreate) {
        Util.cleanDirectory(indexDir);
      }
      // Each subfolder holds one cache's index under its URL-encoded name; decoding reverses
      // CacheIndex's encoding, so a folder "my%2Ecache" gives cache "my.cache". Plain files are
      // skipped.
      for (File f : indexDir.listFiles()) {
        if (f.isDirectory()) {
          String name = URLDecoder.decode(f.getName(), StandardCharsets.UTF_8);
          logger.info("Opening existing search index of cache " + name + " in [" + f.getAbsolutePath() + "]");
          // index() opens the parts with CREATE_OR_APPEND, so the documents already on disk are
          // kept.
          index(name);
        }
      }
    }
    if (cfg.isUseCommitThread()) {
      // A daemon thread, so the committer alone never keeps the JVM running.
      ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "search index committer");
        t.setDaemon(true);
        return t;
      });
      // With a fixed delay, each commit round starts one second after the previous one ends.
      // commitAll catches its own failures, because an exception escaping the task would stop
      // further runs of the schedule.
      s.scheduleWithFixedDelay(this::commitAll, 1, 1, TimeUnit.SECONDS);
      committer = s;
    }
  }

  /**
   * Creates the cache's index and fixes its attribute types: later updates with an attribute of
   * another type are refused.
   */
  public void initIndexSchema(String name, Map<String, Class<?>> schema) throws IndexException {
    // Every class is checked before anything is stored, so a schema with one unsupported type
    // leaves no schema or index behind.
    for (Map.Entry<String, Class<?>> e : schema.entrySet()) {
      try {
        ValueType.forClass(e.getValue());
      } catch (IllegalArgumentException ex) {
        throw new IndexException("Attribute " + e.getKey() + " of cache " + name + ": " + ex.getMessage());
      }
    }
    // The map is copied so later changes to the caller's map do not change the checks; it replaces
    // any earlier schema of the cache.
    schemas.put(name, new HashMap<String, Class<?>>(schema));
    try {
      index(name);
    } catch (IOException e) {
      throw new IndexException("Failed to create search index of cache " + name, e);
    }
  }

  /**
   * Puts the key's document in place of any before it.
   *
   * @param storeOnlyAttributes returned by searches but not searchable
   */
  public void update(String name, String key, ValueID value, List<NVPair> attributes, List<NVPair> storeOnlyAttributes,
                     int segmentId, ProcessingContext context) throws IndexException {
    Map<String, Class<?>> schema = schemas.get(name);
    Document doc = new Document();
    // The key is stored for searches to return, and indexed as one exact term so updateDocument
    // and remove can find the document by it.
    doc.add(new StringField(Fields.KEY, key, Store.YES));
    // The value id is stored only, as a long; it can be returned but not searched.
    doc.add(new StoredField(Fields.VALUE, value.toLong()));
    // The segment id is indexed but not stored, only so that clear can delete by it.
    doc.add(new StringField(Fields.SEGMENT, Integer.toString(segmentId), Store.NO));
    for (NVPair pair : attributes) {
      Class<?> type = schema == null ? null : schema.get(pair.getName());
      // isInstance accepts subclasses, and attributes missing from the schema pass unchecked. For
      // example, a schema of Integer refuses a Long value. Store-only attributes are never
      // checked.
      if (type != null && !type.isInstance(pair.getObjectValue())) {
        throw new IndexException("Attribute " + pair.getName() + " of cache " + name + " must be of type "
                                 + type.getName() + ", not " + pair.getObjectValue().getClass().getName());
      }
      Fields.add(doc, pair, true);
    }
    for (NVPair pair : storeOnlyAttributes) {
      Fields.add(doc, pair, false);
    }
    try {
      // updateDocument deletes any document with the same key term in this part, then adds the new
      // one. A Lucene IllegalArgumentException, such as one for an over-long term, is reported as
      // an IndexException.
      index(name).writer(segmentId).updateDocument(new Term(Fields.KEY, key), doc);
    } catch (IOException | IllegalArgumentException e) {
      throw new IndexException("Failed to index key in cache " + name, e);
    }
    // Reached only on success; every failure above throws before the context is told.
    context.processed();
  }

  public void remove(String name, String key, int segmentId, ProcessingContext context) throws IndexException {
    delete(name, segmentId, new Term(Fields.KEY, key), "Failed to remove key from search index of cache " + name, context);
  }

  /** Removes every document of the segment. */
  public void clear(String name, int segmentId, ProcessingContext context) throws IndexException {
    // Deletes the documents whose segment field equals this id within the part the id maps to;
    // other segments sharing that part keep theirs.
    delete(name, segmentId, new Term(Fields.SEGMENT, Integer.toString(segmentId)),
        "Failed to clear segment " + segmentId + " of cache " + name, context);
  }

  private void delete(String name, int segmentId, Term term, String failure, ProcessingContext context) throws IndexException {
    // get rather than index(), so removing from a cache without an index creates none; the context
    // is still told.
    CacheIndex idx = indexes.get(name);
    if (idx != null) {
      try {
        idx.writer(segmentId).deleteDocuments(term);
      } catch (IOException e) {
        throw new IndexException(failure, e);
      }
    }
    context.processed();
  }

  /** Closes the cache's index and deletes its files. */
  public void destroy(String name, ProcessingContext context) throws IndexException {
    // The schema goes first, so a cache that never had an index is still forgotten.
    schemas.remove(name);
    CacheIndex idx = indexes.remove(name);
    if (idx != null) {
      try {
        idx.close();
        // Buffer-based indexes have no folder; their memory goes with close.
        if (idx.folder != null) {
          Util.cleanDirectory(idx.folder);
          idx.folder.delete();
        }
      } catch (IOException e) {
        throw new IndexException("Failed to destroy search index of cache " + name, e);
      }
    }
    context.processed();
  }

  /** Stops the commit thread, then commits and closes every index. */
  public void shutdown() throws IndexException {
    ScheduledExecutorService s = committer;
    if (s != null) {
      s.shutdown();
      try {
        // Waits for a commit in progress to end before the final commit and close below. An
        // interrupt restores the flag, and closing goes on.
        s.awaitTermination(1, TimeUnit.MINUTES);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // Every index is tried even after one fails; only the last failure is reported, and the map is
    // cleared in any case.
    IOException failure = null;
    for (CacheIndex idx : indexes.values()) {
      try {
        idx.commit();
        idx.close();
      } catch (IOException e) {
        failure = e;
      }
    }
    indexes.clear();
    if (failure != null) {
      throw new IndexException("Failed to close search indexes", failure);
    }
  }

  /**
   * Runs a search over the cache's index.
   *
   * @param clientId who asks (-1 for a local caller), for the log
   * @param queryId the asker's number for the search (-1 for none), for the log
   * @param queryStack criteria as {@link SearchBuilder.Search#getQueryStack} gives them; empty
   *          matches everything
   * @param includeKeys return each entry's key among its attributes
   * @param includeValues return each entry's value id
   * @param attributeSet attributes to return
   * @param groupByAttributes when not empty, one result per group of entries sharing these values
   * @param sortAttributes sort attributes in order, true for ascending; entries lacking one come last
   * @param aggregators run (as copies) over all matched entries and over each group
   * @param maxResults most entry results when not negative; groups are not limited by it
   * @param batchLimit most results of either kind when positive
   */
  public SearchResult<IndexQueryResult> searchIndex(String name, long clientId, long queryId, List<Object> queryStack,
                                                    boolean includeKeys, boolean includeValues, Set<String> attributeSet,
                                                    Set<String> groupByAttributes, Map<String, Boolean> sortAttributes,
                                                    List<Aggregator> aggregators, int maxResults, int batchLimit) throws IndexException {
    logger.debug("Search " + queryId + " of client " + clientId + " in cache " + name);
    // The caller's aggregators are never fed; fresh() asks each one for a new instance, once for
    // the totals and once per group.
    List<Aggregator> totals = fresh(aggregators);
    CacheIndex idx = indexes.get(name);
    // With access checks off, a missing index gives an empty result whose totals were never fed.
    if (idx == null) {
      if (cfg.isDoAccessChecks()) {
        throw new IndexException("No search index for cache " + name);
      }
      return new SearchResult<IndexQueryResult>(Collections.<IndexQueryResult>emptyList(), totals, false);
    }
    // wanted is what the results return; load adds what grouping, sorting, aggregation and the
    // value id need. For example, attributes {age}, group-by {city} and sort {name} load {age,
    // city, name}.
    Set<String> wanted = new HashSet<String>(attributeSet);
    if (includeKeys) {
      wanted.add(Fields.KEY);
    }
    Set<String> load = new HashSet<String>(wanted);
    load.addAll(groupByAttributes);
    load.addAll(sortAttributes.keySet());
    for (Aggregator a : aggregators) {
      if (a.getAttributeName() != null) {
        load.add(a.getAttributeName());
      }
    }
    if (includeValues) {
      load.add(Fields.VALUE);
    }

    List<Row> rows;
    try {
      rows = idx.find(toQuery(queryStack), load);
    } catch (IOException | RuntimeException e) {
      throw new IndexException("Search " + queryId + " of client " + clientId + " in cache " + name + " failed: " + e, e);
    }

    // A batch limit of zero or less means no limit.
    int limit = batchLimit > 0 ? batchLimit : Integer.MAX_VALUE;
    List<IndexQueryResult> results = new ArrayList<IndexQueryResult>();
    Comparator<Row> order = order(sortAttributes);
    try {
      // Totals see every matched row before any limit or grouping, so they cover the whole match.
      for (Row row : rows) {
        feed(totals, row);
      }
      if (groupByAttributes.isEmpty()) {
        // maxResults limits entry results only; in the grouped branch only the batch limit
        // applies.
        if (maxResults >= 0) {
          limit = Math.min(limit, maxResults);
        }
        if (order != null) {
          // With no sort attributes, order is null and the rows keep Lucene's hit order.
          rows.sort(order);
        }
        for (Row row : rows.subList(0, Math.min(limit, rows.size()))) {
          results.add(new NonGroupedQueryResult(row.pairs(wanted), includeValues ? row.value : null));
        }
      } else {
        // LinkedHashMap keeps groups in the order of their first row. The key lists the group-by
        // values in the set's iteration order, with null for a missing attribute, so rows lacking
        // it share a group.
        Map<List<Object>, Group> groups = new LinkedHashMap<List<Object>, Group>();
        for (Row row : rows) {
          List<Object> groupKey = new ArrayList<Object>();
          for (String g : groupByAttributes) {
            NVPair p = row.attributes.get(g);
            groupKey.add(p == null ? null : p.getObjectValue());
          }
          Group group = groups.get(groupKey);
          if (group == null) {
            // The group's first row stands for the whole group: it supplies the group values and
            // the sort keys.
            group = new Group(row, fresh(aggregators));
            groups.put(groupKey, group);
          }
          feed(group.aggregators, row);
        }
        List<Group> list = new ArrayList<Group>(groups.values());
        if (order != null) {
          list.sort((a, b) -> order.compare(a.first, b.first));
        }
        // Grouped results return only requested attributes that are also group-by attributes,
        // since the others may differ within a group.
        Set<String> groupedWanted = new HashSet<String>(wanted);
        groupedWanted.retainAll(groupByAttributes);
        for (Group g : list.subList(0, Math.min(limit, list.size()))) {
          results.add(new GroupedQueryResult(g.first.pairs(groupedWanted), g.first.pairs(groupByAttributes), g.aggregators));
        }
      }
    } catch (IllegalArgumentException | ClassCastException e) {
      throw new IndexException("Search " + queryId + " in cache " + name + " failed: " + e.getMessage(), e);
    }
    // The flag is true whenever any entry matched, even if the limits returned no results.
    return new SearchResult<IndexQueryResult>(results, totals, !rows.isEmpty());
  }

  private static List<Aggregator> fresh(List<Aggregator> aggregators) {
    List<Aggregator> list = new ArrayList<Aggregator>(aggregators.size());
    for (Aggregator a : aggregators) {
      list.add(a.newInstance());
    }
    return list;
  }

  /**
   * An aggregator with no attribute name, or a row lacking its attribute, gets null for that row.
   */
  private static void feed(List<Aggregator> aggregators, Row row) {
    for (Aggregator a : aggregators) {
      NVPair p = a.getAttributeName() == null ? null : row.attributes.get(a.getAttributeName());
      a.accept(p == null ? null : p.getObjectValue());
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Comparator<Row> order(Map<String, Boolean> sortAttributes) {
    Comparator<Row> order = null;
    for (Map.Entry<String, Boolean> sort : sortAttributes.entrySet()) {
      String attr = sort.getKey();
      int sign = sort.getValue() ? 1 : -1;
      Comparator<Row> c = (a, b) -> {
        NVPair x = a.attributes.get(attr);
        NVPair y = b.attributes.get(attr);
        if (x == null || y == null) {
          return x == y ? 0 : (x == null ? 1 : -1);
        }
        if (x.getType() != y.getType()) {
          return sign * x.getType().compareTo(y.getType());
        }
        return sign * ((Comparable) x.getObjectValue()).compareTo(y.getObjectValue());
      };
      order = order == null ? c : order.thenComparing(c);
    }
    return order;
  }

  /** Turns a query stack into one Lucene query. */
  private static Query toQuery(List<Object> stack) throws IndexException {
    // Enclosing groups wait on these stacks while an inner group is built. The last AND or OR seen
    // in a group joins all of its queries, so both [q1, OR, q2] and [q1, q2, OR] give q1 OR q2.
    Deque<List<Query>> outer = new ArrayDeque<List<Query>>();
    Deque<StackOperation> outerOps = new ArrayDeque<StackOperation>();
    List<Query> current = new ArrayList<Query>();
    StackOperation op = StackOperation.AND;
    for (Object entry : stack) {
      // A group opens with AND, saving the outer list and operator until its END_GROUP.
      if (entry == StackOperation.BEGIN_GROUP) {
        outer.push(current);
        outerOps.push(op);
        current = new ArrayList<Query>();
        op = StackOperation.AND;
      } else if (entry == StackOperation.AND || entry == StackOperation.OR) {
        op = (StackOperation) entry;
      } else if (entry == StackOperation.END_GROUP) {
        if (outer.isEmpty()) {
          throw new IndexException("Query stack closes a group it never opened");
        }
        // The inner group becomes one query in the outer list, and the outer operator comes back.
        Query group = join(current, op);
        current = outer.pop();
        op = outerOps.pop();
        current.add(group);
      } else {
        // Any other entry is taken as a Query; a different object fails the cast with a
        // ClassCastException.
        current.add((Query) entry);
      }
    }
    if (!outer.isEmpty()) {
      throw new IndexException("Query stack leaves a group open");
    }
    // The top level always joins with AND; a trailing operator outside any group has no effect.
    return join(current, StackOperation.AND);
  }

  /** An empty AND matches everything, an empty OR nothing. */
  private static Query join(List<Query> queries, StackOperation op) {
    if (queries.isEmpty()) {
      return op == StackOperation.AND ? new MatchAllDocsQuery() : new MatchNoDocsQuery();
    }
    if (queries.size() == 1) {
      return queries.get(0);
    }
    BooleanQuery.Builder b = new BooleanQuery.Builder();
    for (Query q : queries) {
      // FILTER rather than MUST, as results are not ranked by score. In a query of SHOULD clauses
      // alone, at least one of them must match.
      b.add(q, op == StackOperation.AND ? Occur.FILTER : Occur.SHOULD);
    }
    return b.build();
  }

  /**
   * A failure is logged per index, so one bad index neither stops the others nor ends the
   * scheduled task.
   */
  private void commitAll() {
    for (CacheIndex idx : indexes.values()) {
      try {
        idx.commit();
      } catch (IOException | RuntimeException e) {
        logger.warn("Failed to commit search index of cache " + idx.name, e);
      }
    }
  }

  /**
   * The check under the map's lock ensures only one CacheIndex is built per name; opening a second
   * writer on the same file directory would fail on Lucene's write lock.
   */
  private CacheIndex index(String name) throws IOException {
    CacheIndex idx = indexes.get(name);
    if (idx == null) {
      synchronized (indexes) {
        idx = indexes.get(name);
        if (idx == null) {
          idx = new CacheIndex(name);
          indexes.put(name, idx);
        }
      }
    }
    return idx;
  }

  private Directory newDirectory(File folder) throws IOException {
    if (offHeap) {
      int minBits = bits(cfg.getOffHeapFileSystemBlockSize());
      // A page size below the block size is raised to it, so the largest block is never smaller
      // than the first.
      int maxBits = Math.max(minBits, bits(cfg.getOffHeapFileSystemPageSize()));
      if (pageSource != null) {
        return pagedDirectory(minBits, maxBits);
      }
      // Direct buffers with NO_REUSE, so released blocks are not recycled; each file is kept as
      // its list of blocks.
      return new ByteBuffersDirectory(new SingleInstanceLockFactory(),
          () -> new ByteBuffersDataOutput(minBits, maxBits, ByteBuffer::allocateDirect, ByteBuffersDataOutput.NO_REUSE),
          ByteBuffersDirectory.OUTPUT_AS_MANY_BUFFERS);
    } else if (cfg.isUseRamDir()) {
      return new ByteBuffersDirectory();
    } else {
      return FSDirectory.open(folder.toPath());
    }
  }

  /**
   * A directory whose file blocks are pages of the page source: a file's pages go back when the
   * index deletes it, and all the pages when the directory closes.
   */
  private Directory pagedDirectory(int minBits, int maxBits) {
    // the pages by buffer of each output while it is written, then of each closed file by name
    Map<Object, Map<ByteBuffer, Page>> pages = new ConcurrentHashMap<Object, Map<ByteBuffer, Page>>();
    // Each output gets its own identity map from buffer to page. ByteBuffer.equals compares
    // contents, so only identity can find a block's page.
    Directory buffers = new ByteBuffersDirectory(new SingleInstanceLockFactory(), () -> {
      Map<ByteBuffer, Page> own = new IdentityHashMap<ByteBuffer, Page>();
      ByteBuffersDataOutput output = new ByteBuffersDataOutput(minBits, maxBits, size -> {
        // the index may take space from the stores sharing the source, but can't give its own up
        Page page = pageSource.allocate(size, true, false);
        if (page == null) {
          throw new IllegalStateException("The page source has no page of " + size + " bytes left for the search index");
        }
        own.put(page.asByteBuffer(), page);
        return page.asByteBuffer();
      }, block -> pageSource.free(own.remove(block)));
      // The output's pages are tracked under the output itself until its file is complete.
      pages.put(output, own);
      return output;
    }, (name, output) -> {
      // Once the file is complete, its pages move from the output key to the file name, where
      // deleteFile and rename look for them.
      pages.put(name, pages.remove(output));
      return ByteBuffersDirectory.OUTPUT_AS_MANY_BUFFERS.apply(name, output);
    });
    return new FilterDirectory(buffers) {
      @Override
      public void deleteFile(String name) throws IOException {
        // The directory deletes the file first; if that throws, its pages stay tracked rather than
        // being freed under a live file.
        super.deleteFile(name);
        free(pages.remove(name));
      }

      @Override
      public void rename(String source, String dest) throws IOException {
        super.rename(source, dest);
        pages.put(dest, pages.remove(source));
      }

      @Override
      public void close() throws IOException {
        super.close();
        // Frees the pages of every remaining file, and of any output whose file was never
        // completed.
        for (Object file : pages.keySet()) {
          free(pages.remove(file));
        }
      }

      private void free(Map<ByteBuffer, Page> own) {
        if (own != null) {
          own.values().forEach(pageSource::free);
        }
      }
    };
  }

  /**
   * Floor of log2 of the size, clamped to the block limits Lucene allows; 4096 gives 31 - 19 = 12,
   * and 5000 also gives 12.
   */
  private static int bits(int size) {
    int bits = 31 - Integer.numberOfLeadingZeros(Math.max(1, size));
    return Math.min(ByteBuffersDataOutput.LIMIT_MAX_BITS_PER_BLOCK, Math.max(ByteBuffersDataOutput.LIMIT_MIN_BITS_PER_BLOCK, bits));
  }

  /** A matched document: its loaded attributes and value id. */
  private static final class Row {
    /**
     * Keyed by field name; the key is held under Fields.KEY like an attribute, so it is returned
     * only when requested.
     */
    private final Map<String, NVPair> attributes = new HashMap<String, NVPair>();
    /**
     * Stays null unless the value field was loaded.
     */
    private ValueID value;

    /**
     * Follows the set's iteration order and skips names the row lacks.
     */
    private List<NVPair> pairs(Set<String> names) {
      List<NVPair> list = new ArrayList<NVPair>();
      for (String n : names) {
        NVPair p = attributes.get(n);
        if (p != null) {
          list.add(p);
        }
      }
      return list;
    }
  }

  private static final class Group {
    private final Row first;
    private final List<Aggregator> aggregators;

    private Group(Row first, List<Aggregator> aggregators) {
      this.first = first;
      this.aggregators = aggregators;
    }
  }

  /** The index parts of one cache. */
  private final class CacheIndex {
    private final String name;
    private final File folder;
    private final Directory[] directories;
    private final IndexWriter[] writers;
    private final SearcherManager[] searchers;

    private CacheIndex(String name) throws IOException {
      this.name = name;
      // At least one part, even for a zero or negative setting.
      int parts = Math.max(1, cfg.getIndexesPerCache());
      // URLEncoder leaves '*' and '.' as they are, so these are encoded too, so that a cache named
      // "." or ".." gets a folder of its own; URLDecoder in init reverses both.
      this.folder = inFiles() ? new File(indexDir, URLEncoder.encode(name, StandardCharsets.UTF_8)
          .replace("*", "%2A").replace(".", "%2E")) : null;
      directories = new Directory[parts];
      writers = new IndexWriter[parts];
      searchers = new SearcherManager[parts];
      for (int i = 0; i < parts; i++) {
        // Part i lives in subfolder "i" of the cache's folder.
        directories[i] = newDirectory(folder == null ? null : new File(folder, Integer.toString(i)));
        IndexWriterConfig iwc = new IndexWriterConfig();
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        // BEST_SPEED when stored-field compression is turned down, BEST_COMPRESSION otherwise.
        iwc.setCodec(new Lucene912Codec(cfg.isDisableStoredFieldCompression() ? Lucene912Codec.Mode.BEST_SPEED : Lucene912Codec.Mode.BEST_COMPRESSION));
        if (cfg.getMaxRamBufferSize() != null) {
          iwc.setRAMBufferSizeMB(cfg.getMaxRamBufferSize());
        }
        if (cfg.getMaxMergeThreadCount() != null) {
          ConcurrentMergeScheduler cms = new ConcurrentMergeScheduler();
          // Allows five more pending merges than merge threads.
          cms.setMaxMergesAndThreads(cfg.getMaxMergeThreadCount() + 5, cfg.getMaxMergeThreadCount());
          iwc.setMergeScheduler(cms);
        }
        writers[i] = new IndexWriter(directories[i], iwc);
        // A searcher manager on the writer opens near-real-time readers, so searches see changes
        // that were not yet committed.
        searchers[i] = new SearcherManager(writers[i], null);
      }
    }

    private IndexWriter writer(int segmentId) {
      // floorMod keeps negative ids in range: segment -1 with 4 parts goes to part 3.
      return writers[Math.floorMod(segmentId, writers.length)];
    }

    /** The matching documents of all parts, with the named stored fields loaded. */
    private List<Row> find(Query query, Set<String> load) throws IOException {
      try {
        querySlots.acquire();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted waiting to search", e);
      }
      // Only searchers actually acquired are released if the loop fails halfway.
      IndexSearcher[] acquired = new IndexSearcher[searchers.length];
      try {
        IndexReader[] readers = new IndexReader[searchers.length];
        for (int i = 0; i < searchers.length; i++) {
          // A blocking refresh, so a search sees every update finished before it began.
          searchers[i].maybeRefreshBlocking();
          acquired[i] = searchers[i].acquire();
          readers[i] = acquired[i].getIndexReader();
        }
        // false keeps closing the MultiReader from closing the readers owned by the searcher
        // managers.
        try (MultiReader reader = new MultiReader(readers, false)) {
          IndexSearcher searcher = new IndexSearcher(reader);
          // Counting first lets the search ask for exactly every match; a count of zero skips the
          // search, as Lucene needs at least one hit requested.
          int count = searcher.count(query);
          ScoreDoc[] hits = count == 0 ? new ScoreDoc[0] : searcher.search(query, count).scoreDocs;
          StoredFields stored = reader.storedFields();
          List<Row> rows = new ArrayList<Row>(hits.length);
          for (ScoreDoc hit : hits) {
            Row row = new Row();
            // Only the named fields are read. The key is a plain string; other attributes carry
            // the type tag that Fields.read decodes.
            for (IndexableField f : stored.document(hit.doc, load)) {
              if (f.name().equals(Fields.VALUE)) {
                row.value = new ValueID(f.numericValue().longValue());
              } else if (f.name().equals(Fields.KEY)) {
                row.attributes.put(Fields.KEY, AbstractNVPair.createNVPair(Fields.KEY, f.stringValue()));
              } else {
                row.attributes.put(f.name(), Fields.read(f.name(), f.stringValue()));
              }
            }
            rows.add(row);
          }
          return rows;
        }
      } finally {
        for (int i = 0; i < acquired.length; i++) {
          if (acquired[i] != null) {
            searchers[i].release(acquired[i]);
          }
        }
        querySlots.release();
      }
    }

    private void commit() throws IOException {
      for (IndexWriter w : writers) {
        // Writers with nothing new are skipped.
        if (w.hasUncommittedChanges()) {
          w.commit();
        }
      }
    }

    private void close() throws IOException {
      for (int i = 0; i < writers.length; i++) {
        // Each part closes its searcher manager, then its writer, then the directory under them.
        searchers[i].close();
        writers[i].close();
        directories[i].close();
      }
    }
  }
}
