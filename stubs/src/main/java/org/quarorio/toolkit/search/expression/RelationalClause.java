/* Stand-in for the cluster toolkit's RelationalClause: an attribute less or greater than a value. */
package org.quarorio.toolkit.search.expression;

import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Compares an attribute with a value: less than, less or equal, greater than, greater or equal.
 */
public class RelationalClause implements Clause {

  private final String       name;
  private final Object       value;
  private final IntPredicate accepts;

  private RelationalClause(String name, Object value, IntPredicate accepts) {
    this.name = name;
    this.value = value;
    this.accepts = accepts;
  }

  public static RelationalClause lt(String name, Object value) {
    return new RelationalClause(name, value, c -> c < 0);
  }

  public static RelationalClause lte(String name, Object value) {
    return new RelationalClause(name, value, c -> c <= 0);
  }

  public static RelationalClause gt(String name, Object value) {
    return new RelationalClause(name, value, c -> c > 0);
  }

  public static RelationalClause gte(String name, Object value) {
    return new RelationalClause(name, value, c -> c >= 0);
  }

  @Override
  public boolean matches(Map<String, Object> attributes) {
    Object v = attributes.get(name);
    return v != null && accepts.test(Clause.compare(v, value));
  }
}
