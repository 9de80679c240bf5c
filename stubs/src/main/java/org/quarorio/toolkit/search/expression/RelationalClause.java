/* Stand-in for the cluster toolkit's RelationalClause: an attribute less or greater than a value. */
package org.quarorio.toolkit.search.expression;

import java.util.Map;

/**
 * Compares an attribute with a value: less than, less or equal, greater than, greater or equal.
 */
public class RelationalClause implements Clause {

  private enum Op {
    LT, LTE, GT, GTE
  }

  private final String name;
  private final Object value;
  private final Op     op;

  private RelationalClause(String name, Object value, Op op) {
    this.name = name;
    this.value = value;
    this.op = op;
  }

  public static RelationalClause lt(String name, Object value) {
    return new RelationalClause(name, value, Op.LT);
  }

  public static RelationalClause lte(String name, Object value) {
    return new RelationalClause(name, value, Op.LTE);
  }

  public static RelationalClause gt(String name, Object value) {
    return new RelationalClause(name, value, Op.GT);
  }

  public static RelationalClause gte(String name, Object value) {
    return new RelationalClause(name, value, Op.GTE);
  }

  @Override
  public boolean matches(Map<String, Object> attributes) {
    Object v = attributes.get(name);
    if (v == null) { return false; }
    int c = Clause.compare(v, value);
    switch (op) {
      case LT:
        return c < 0;
      case LTE:
        return c <= 0;
      case GT:
        return c > 0;
      default:
        return c >= 0;
    }
  }
}
