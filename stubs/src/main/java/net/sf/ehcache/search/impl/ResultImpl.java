/* Stand-in for the cache core's ResultImpl: the result for one matched element. */
package net.sf.ehcache.search.impl;

import java.util.Map;

import net.sf.ehcache.store.StoreQuery;

/**
 * The result for one matched element: its key, its value and its attribute values. Subclasses may
 * resolve the value lazily by overriding basicGetValue.
 */
public class ResultImpl extends BaseResult {

  private final Object key;
  private final Object value;
  private final Map<String, Object> attributes;

  /**
   * @param sortAttributes the values the backend ordered this result by; the results arrive
   *          already ordered, so they are not kept
   */
  public ResultImpl(Object key, Object value, StoreQuery query, Map<String, Object> attributes, Object[] sortAttributes) {
    super(query);
    this.key = key;
    this.value = value;
    this.attributes = attributes;
  }

  @Override
  protected Object basicGetKey() {
    return key;
  }

  @Override
  protected Object basicGetValue() {
    return value;
  }

  @Override
  protected Object basicGetAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public String toString() {
    return "ResultImpl [key=" + key + ", attributes=" + attributes + "]";
  }
}
