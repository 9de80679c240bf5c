package com.symelia.search;

import java.util.List;

import com.symelia.search.aggregator.Aggregator;

/**
 * One group of a group-by search: the group-by values shared by its entries, the requested
 * attributes among them, and the aggregators run over the group's entries only.
 */
public class GroupedQueryResult implements IndexQueryResult {

  private final List<NVPair> attributes;
  private final List<NVPair> groupedAttributes;
  private final List<Aggregator> aggregators;

  /**
   * attributes are the requested attributes that are also group-by ones, taken from the group's
   * first entry. groupedAttributes holds all of that entry's group-by values, leaving out the
   * missing ones.
   */
  GroupedQueryResult(List<NVPair> attributes, List<NVPair> groupedAttributes, List<Aggregator> aggregators) {
    this.attributes = attributes;
    this.groupedAttributes = groupedAttributes;
    this.aggregators = aggregators;
  }

  public List<NVPair> getAttributes() {
    return attributes;
  }

  public List<NVPair> getGroupedAttributes() {
    return groupedAttributes;
  }

  public List<Aggregator> getAggregators() {
    return aggregators;
  }
}
