/*
 * Drives a Lucene index manager directly with the search builder's query stacks, all against one
 * cache named "c". One test stores four keyed entries across segments and checks criteria,
 * ordering, aggregators, grouping, removal and segment clearing. The other test checks schema type
 * checks, refusal of an unknown cache, and that reopening keeps the index unless the manager is
 * asked to recreate it.
 */
package com.symelia.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneIndexManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each call builds and initializes a new manager over the directory, so reopening the same
   * directory shows what survived a shutdown.
   */
  private LuceneIndexManager open(File dir, boolean recreate) throws Exception {
    LuceneIndexManager m = new LuceneIndexManager(dir, recreate, org.slf4j.LoggerFactory::getLogger,
        new Configuration(2, 2, false, false, false, 4, 8192, 256 * 1024));
    m.init();
    return m;
  }

  /**
   * Attributes come as alternating name and value arguments. The value id is the key's hash code,
   * and no attributes are ever marked for removal.
   */
  private static void put(LuceneIndexManager m, String key, int segment, Object... attrs) throws Exception {
    List<NVPair> pairs = new ArrayList<NVPair>();
    for (int i = 0; i < attrs.length; i += 2) {
      pairs.add(AbstractNVPair.createNVPair((String) attrs[i], attrs[i + 1]));
    }
    m.update("c", key, new ValueID(key.hashCode()), pairs, Collections.<NVPair>emptyList(), segment, new NullProcessingContext());
  }

  private static SearchResult<IndexQueryResult> run(LuceneIndexManager m, SearchBuilder b) throws Exception {
    SearchBuilder.Search s = b.build();
    return m.searchIndex("c", -1, -1, s.getQueryStack(), false, s.isIncludeValues(), s.getAttributes(),
        s.getGroupByAttrs(), s.getSortAttributes(), s.getAggregatorList(), s.getMaxResults(), -1);
  }

  /**
   * Takes the first attribute of each result as its key, which is why the key-listing queries ask
   * to include keys.
   */
  private static List<Object> keys(SearchResult<IndexQueryResult> r) {
    List<Object> keys = new ArrayList<Object>();
    for (IndexQueryResult q : r.getQueryResults()) {
      keys.add(q.getAttributes().get(0).getObjectValue());
    }
    return keys;
  }

  @Test
  public void criteriaAggregatesGroupsAndOrder() throws Exception {
    LuceneIndexManager m = open(tmp.newFolder(), false);
    put(m, "a", 0, "name", "Alice", "age", 30, "w", 60.5);
    put(m, "b", 1, "name", "bob", "age", 40, "w", 80.0);
    put(m, "c", 2, "name", "Carol", "age", 30);
    put(m, "d", 3, "age", 50);
    // Same key and segment as the line above, so this entry replaces it: four entries remain, and
    // d is now age 20 named Dan.
    put(m, "d", 3, "age", 20, "name", "Dan");

    // Age 30 matches a (Alice) and c (Carol); descending name puts Carol first.
    assertEquals(Arrays.asList("c", "a"), keys(run(m, new SearchBuilder().includeKeys(true).term("age", 30).attributeDescending("name"))));
    // A case-insensitive "o" is in bob and Carol only; ascending age gives c (30), then b (40).
    assertEquals(Arrays.asList("c", "b"), keys(run(m, new SearchBuilder().includeKeys(true).ilike("name", "*O*").attributeAscending("age"))));
    // Excluding names with a "c" leaves bob (40) and Dan (20), and age of 30 or less keeps only d.
    assertEquals(Arrays.asList("d"), keys(run(m, new SearchBuilder().includeKeys(true).notIlike("name", "*C*").lessThanEqual("age", 30).attributeAscending("age"))));
    // The inclusive 30 to 40 range takes a, c and b; the ages tie at 30 for a and c, so the name
    // sort puts Alice before Carol.
    assertEquals(Arrays.asList("a", "c", "b"), keys(run(m, new SearchBuilder().includeKeys(true).between("age", 30, "age", 40, true, true).attributeAscending("age").attributeAscending("name"))));
    assertEquals(Arrays.asList("b"), keys(run(m, new SearchBuilder().includeKeys(true).beginGroup().or().term("name", "bob").greaterThan("w", 99.0).endGroup())));
    // An OR group with no terms matches nothing, and the count still reports 0.
    SearchResult<IndexQueryResult> none = run(m, new SearchBuilder().beginGroup().or().endGroup().count());
    assertFalse(none.isAnyCriteriaMatch());
    assertEquals(0, none.getAggregators().get(0).getResult());

    // Max results of 0 returns no rows, but the aggregators still run over all four entries.
    SearchResult<IndexQueryResult> agg = run(m, new SearchBuilder().all().count().sum("age").average("w").min("name").max("age").maxResults(0));
    assertTrue(agg.getQueryResults().isEmpty());
    // Sum 30+40+30+20=120, average weight over the two entries that have one (60.5+80)/2=70.25,
    // and string minimum "Alice".
    assertEquals(Arrays.<Object>asList(4, 120L, 70.25, "Alice", 40),
        Arrays.asList(agg.getAggregators().stream().map(a -> a.getResult()).toArray()));

    SearchResult<IndexQueryResult> groups = run(m, new SearchBuilder().all().groupBy("age").attribute("age").count().attributeDescending("age"));
    assertEquals(3, groups.getQueryResults().size());
    // Descending ages are 40, 30 and 20, so index 1 is the group for 30, which holds a and c.
    GroupedQueryResult g = (GroupedQueryResult) groups.getQueryResults().get(1);
    assertEquals(30, g.getAttributes().get(0).getObjectValue());
    assertEquals(2, g.getAggregators().get(0).getResult());

    m.remove("c", "a", 0, new NullProcessingContext());
    // Clearing segment 1 drops b, so only c (30) and d (20) are left.
    m.clear("c", 1, new NullProcessingContext());
    assertEquals(Arrays.asList("c", "d"), keys(run(m, new SearchBuilder().includeKeys(true).all().attributeDescending("age"))));
    try {
      run(m, new SearchBuilder().all().sum("name"));
      fail();
    } catch (IndexException e) {
      // a string can not be summed
    }
    m.shutdown();
  }

  @Test
  public void schemaAccessChecksAndReopen() throws Exception {
    File dir = tmp.newFolder();
    LuceneIndexManager m = open(dir, false);
    // Declares age as an Integer for cache "c", so later updates are checked against that type.
    m.initIndexSchema("c", Collections.<String, Class<?>>singletonMap("age", Integer.class));
    try {
      put(m, "x", 0, "age", "old");
      fail();
    } catch (IndexException e) {
      // wrong type for the schema
    }
    put(m, "x", 0, "age", 7);
    try {
      m.searchIndex("other", -1, -1, Collections.emptyList(), false, false, Collections.<String>emptySet(),
          Collections.<String>emptySet(), Collections.<String, Boolean>emptyMap(), Collections.emptyList(), -1, -1);
      fail();
    } catch (IndexException e) {
      // no index for that cache, and access checks are on
    }
    m.shutdown();

    m = open(dir, false);
    assertEquals(Arrays.asList("x"), keys(run(m, new SearchBuilder().includeKeys(true).term("age", 7))));
    m.shutdown();
    // Opening with recreate set to true discards what was stored, so cache "c" no longer has an
    // index.
    m = open(dir, true);
    try {
      run(m, new SearchBuilder().all());
      fail();
    } catch (IndexException e) {
      // recreating dropped the index
    }
    m.shutdown();
  }
}
