/* Stand-in for the cluster toolkit's BooleanClause: and, or and not of other clauses. */
package org.quarorio.toolkit.search.expression;

import java.util.Map;

/**
 * AND matches when all clauses match, OR when any does, NOT when they don't all match (with one
 * clause: when it doesn't).
 */
public class BooleanClause implements Clause {

  public enum Operator {
    AND, OR, NOT
  }

  private final Operator operator;
  private final Clause[] clauses;

  public BooleanClause(Operator operator, Clause... clauses) {
    this.operator = operator;
    this.clauses = clauses;
  }

  @Override
  public boolean matches(Map<String, Object> attributes) {
    if (operator == Operator.OR) {
      for (Clause clause : clauses) {
        if (clause.matches(attributes)) { return true; }
      }
      return false;
    }
    boolean all = true;
    for (Clause clause : clauses) {
      all &= clause.matches(attributes);
    }
    return operator == Operator.AND ? all : !all;
  }
}
