/*
 * Computes the search attributes the clustered store indexes for each stored entry, combining
 * statically configured extractors with an optional dynamic extractor. The constructor reads the
 * cache's searchable configuration, records declared attribute types into an initial schema and,
 * when dynamic indexing is allowed, takes the configured dynamic extractor. setupExtractors runs
 * once and merges the local extractors with a clustered map shared per cache manager and cache
 * name. attributesFor then rebuilds an Element from the stored ElementData, or from the old
 * element of an XA soft lock, runs every extractor on it and drops null values.
 */
package org.quarorio.modules.ehcache.store;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementData;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.ConfigurationHelper;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.search.impl.DynamicSearchChecker;
import net.sf.ehcache.transaction.SoftLockID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.modules.ehcache.ToolkitInstanceFactory;
import org.quarorio.toolkit.collections.ToolkitMap;
import org.quarorio.toolkit.internal.search.ToolkitAttributeExtractorInternal;
import org.quarorio.toolkit.search.attribute.ToolkitAttributeExtractorException;

public class AttributeExtractorManager implements ToolkitAttributeExtractorInternal<String, Serializable> {

  /**
   * Strings of this length or longer are rejected by attributesFor with a SearchException: 16383
   * characters pass, 16384 fail.
   */
  private static final int MAX_STRING_ATTR_LENGTH     = 16384;
  /**
   * Written by setDynamicAttrExtractor and read by attributesFor and getSearchAttributes without
   * any lock, hence volatile.
   */
  private volatile DynamicAttributesExtractor dynamicAttrExtractor;
  private final String cacheName;
  private final String cmName;
  private final ToolkitInstanceFactory instanceFactory;
  /**
   * Fixed at construction; false whenever the cache has no searchable configuration.
   */
  private final boolean isDynamicExtractionEnabled;

  /**
   * Filled only by the first successful setupExtractors call; while empty, no static attributes
   * are extracted.
   */
  private final Map<String, AttributeExtractor> extractors = new HashMap<String, AttributeExtractor>();

  private static final Logger LOG = LoggerFactory.getLogger(AttributeExtractorManager.class);

  private final CacheConfiguration cacheConfiguration;
  /**
   * Attribute name to declared type, taken only from configured search attributes that resolve to
   * a type.
   */
  private final Map<String, Class<?>> initialSchema = new HashMap<String, Class<?>>();
  /**
   * One Attribute per static extractor name, filled alongside extractors in setupExtractors.
   */
  private final Map<String, Attribute> searchAttributes = new HashMap<String, Attribute>();
  private final ValueModeHandler valueModeHandler;

  public AttributeExtractorManager(Ehcache cache, ToolkitInstanceFactory tkFactory, ValueModeHandler valueModeHandler) {
    this(cache.getCacheManager().getName(), cache.getCacheConfiguration(), tkFactory, valueModeHandler);
  }

  public AttributeExtractorManager(String cacheManagerName, CacheConfiguration cacheConfiguration,
                                   ToolkitInstanceFactory tkFactory, ValueModeHandler valueModeHandler) {
    this.valueModeHandler = valueModeHandler;
    this.cacheName = cacheConfiguration.getName();
    this.cacheConfiguration = cacheConfiguration;
    this.instanceFactory = tkFactory;
    this.cmName = cacheManagerName;
    // Without a searchable configuration there is no schema and no dynamic extractor, and
    // setDynamicAttrExtractor will always throw.
    if (cacheConfiguration.getSearchable() != null) {
      isDynamicExtractionEnabled = cacheConfiguration.getSearchable().isDynamicIndexingAllowed();
      if (isDynamicExtractionEnabled) {
        // Must follow the assignment of isDynamicExtractionEnabled, because
        // setDynamicAttrExtractor throws while that flag is false.
        setDynamicAttrExtractor(cacheConfiguration.getDynamicExtractor());
      }
      setupTypeSchema();
    } else {
      isDynamicExtractionEnabled = false;
    }
  }

  public Map<String, Object> attributesFor(String key, Serializable value) {
    if ((dynamicAttrExtractor == null) && isDynamicExtractionEnabled) {
      // cache is configured with dynamic attribute extractor but, not yet set from app
      throw new ToolkitAttributeExtractorException("Dynamic attributes extractor must be set prior to adding data to cache.");
    }
    // With nothing to extract, the marker telling the caller not to index is returned before the
    // value is cast or read.
    if (extractors.isEmpty() && (dynamicAttrExtractor == null)) { return DO_NOT_INDEX; }
    // the value is stored as ElementData
    ElementData ed = (ElementData) value;

    // A SoftLockID value means an XA transaction holds the entry; its attributes come from the
    // element as it was before the transaction, and no old element means no indexing.
    boolean isXa = ed.getValue() instanceof SoftLockID;
    Map<String, Object> attrs = new HashMap<String, Object>();
    Element elt;
    if (isXa) {
      SoftLockID sl = (SoftLockID) ed.getValue();
      elt = sl.getOldElement();
      if (elt == null) { return DO_NOT_INDEX; }
    } else {
      // The string key is turned back into the real key object so extractors see the same key the
      // application stored.
      elt = valueModeHandler.createElement(valueModeHandler.getRealKeyObject(key), ed);
    }

    Map<String, Object> allAttrs = new HashMap<String, Object>();
    // Dynamic attributes go in first and static results are put over them, so on a name clash the
    // static extractor's value wins.
    allAttrs.putAll(DynamicSearchChecker.getSearchAttributes(elt, extractors.keySet(), dynamicAttrExtractor));
    for (Entry<String, AttributeExtractor> entry : extractors.entrySet()) {
      String name = entry.getKey();
      @SuppressWarnings("deprecation")
      AttributeExtractor extractor = entry.getValue();
      allAttrs.put(name, extractor.attributeFor(elt, name));
    }
    for (Entry<String, Object> attr : allAttrs.entrySet()) {
      String name = attr.getKey();
      Object av = attr.getValue();

      // The length check covers static and dynamic values alike, and one oversized string fails
      // the whole entry rather than being skipped.
      if (av instanceof String) {
        int len = ((String) av).length();
        if (len >= MAX_STRING_ATTR_LENGTH) { throw new SearchException("Cannot index strings with length >= "
                                                                        + MAX_STRING_ATTR_LENGTH); }
      }
      // Null values are left out of the result instead of being indexed as null.
      if (av != null) {
        attrs.put(name, av);
      }
    }

    return attrs;
  }

  public Map<String, Class<?>> getInitialTypeSchema() {
    return initialSchema;
  }

  /**
   * getSearchAttributes reads the keys of this clustered map as the names of dynamic attributes.
   */
  public ToolkitMap<String, String> createAttributeMap() {
    return instanceFactory.getOrCreateAttributeMap(cmName, cacheName);
  }

  /**
   * A second call on the same instance logs name differences and throws. On the first call an
   * empty clustered map receives the local extractors; otherwise the clustered set is kept and the
   * local one only compared. Either way this node then uses the clustered set: cluster {a, b} with
   * local {b, c} warns about c and a and leaves this node extracting a and b.
   */
  public boolean setupExtractors(Map<String, AttributeExtractor> requestedExtractors) {
    if (!extractors.isEmpty()) {
      reportSearchAttributeDifferences(extractors, requestedExtractors);
      throw new IllegalStateException("Can't set up attribute extractor twice");
    } else {
      ToolkitMap<String, AttributeExtractor> clusteredExtractors = instanceFactory.getOrCreateExtractorsMap(cmName, cacheName);
      if (clusteredExtractors.isEmpty()) {
        clusteredExtractors.putAll(requestedExtractors);
      } else {
        // Three cases:
        // - the extractors match what was already setup: do nothing, we are good.
        // - the extractors are a subset/superset of what was already setup: log warnings, but keep going
        // - complete mismatch: log warnings but keep going
        reportSearchAttributeDifferences(clusteredExtractors, requestedExtractors);
      }
      extractors.putAll(clusteredExtractors);
      for (String name : extractors.keySet()) {
        searchAttributes.put(name, new Attribute(name));
      }
      return true;
    }
  }

  /**
   * Compares names only, in both directions; two extractors with the same name but different
   * behaviour raise no warning.
   */
  private static void reportSearchAttributeDifferences(Map<String, AttributeExtractor> actual,
                                                       Map<String, AttributeExtractor> config) {
    Set<String> extraFromConfig = new HashSet<String>(config.keySet());
    extraFromConfig.removeAll(actual.keySet());
    for (String name : extraFromConfig) {
      LOG.warn("local configuration defines attribute [" + name + "] which is not present in the clustered store");
    }

    Set<String> extraActual = new HashSet<String>(actual.keySet());
    extraActual.removeAll(config.keySet());
    for (String name : extraActual) {
      LOG.warn("Cluster defines attribute [" + name + "] which is not present in local configuration");
    }
  }

  private void setupTypeSchema() {
    for (Entry<String, SearchAttribute> sa : cacheConfiguration.getSearchAttributes().entrySet()) {
      String attrName = sa.getKey();
      // The type is resolved with the cache's class loader; a null result means the attribute
      // declared no type.
      Class<?> attrType = ConfigurationHelper.getSearchAttributeType(sa.getValue(), cacheConfiguration.getClassLoader());
      if (attrType == null) {
        // Some attributes do not define datatype
        continue;
      }
      initialSchema.put(attrName, attrType);
    }
  }

  public DynamicAttributesExtractor getDynamicAttrExtractor() {
    return dynamicAttrExtractor;
  }

  /**
   * A null extractor is accepted here, after which attributesFor throws until a non-null one is
   * set.
   */
  public void setDynamicAttrExtractor(DynamicAttributesExtractor dynamicAttrExtractor) {
    if (!isDynamicExtractionEnabled) { throw new IllegalStateException("Dynamic attribute extraction not enabled"); }
    this.dynamicAttrExtractor = dynamicAttrExtractor;
  }

  /**
   * Returns a fresh unmodifiable set of the static attributes plus, while a dynamic extractor is
   * set, one Attribute per key of the clustered attribute map.
   */
  @SuppressWarnings("rawtypes")
  public Set<Attribute> getSearchAttributes() {
    Set<Attribute> allAttrs = new HashSet<Attribute>(searchAttributes.size());
    allAttrs.addAll(searchAttributes.values());
    if (getDynamicAttrExtractor() != null) {
      Map<String, String> attrSchema = createAttributeMap();
      for (String attrName : attrSchema.keySet()) {
        allAttrs.add(new Attribute(attrName));
      }
    }
    return Collections.unmodifiableSet(allAttrs);
  }

}
