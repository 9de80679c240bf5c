/* Stand-in for the cluster toolkit's Range clause: an attribute between two bounds. */
package org.quarorio.toolkit.search.expression;

/**
 * Matches an attribute between min and max, each bound taken in or left out as asked.
 */
public class Range extends BooleanClause {

  public Range(String name, Object min, Object max, boolean minInclusive, boolean maxInclusive) {
    super(Operator.AND, minInclusive ? RelationalClause.gte(name, min) : RelationalClause.gt(name, min),
          maxInclusive ? RelationalClause.lte(name, max) : RelationalClause.lt(name, max));
  }
}
