/*
 * Translates an Ehcache search query into a toolkit query by overriding the BaseQueryInterpreter
 * hooks. Each hook forwards one setting, aggregator, projection, ordering, grouping or criterion
 * to a single shared QueryBuilder. A nested processor turns criteria into toolkit clauses,
 * recursing into And, Or and Not. Negated forms become a NOT boolean clause around the positive
 * clause. Because executeQuery builds from whatever the builder holds, the hooks must have run
 * before it is called.
 */
package org.quarorio.modules.ehcache.search;

import net.sf.ehcache.search.ExecutionHints;
import net.sf.ehcache.search.expression.AlwaysMatch;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Between;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.GreaterThan;
import net.sf.ehcache.search.expression.GreaterThanOrEqual;
import net.sf.ehcache.search.expression.ILike;
import net.sf.ehcache.search.expression.InCollection;
import net.sf.ehcache.search.expression.IsNull;
import net.sf.ehcache.search.expression.LessThan;
import net.sf.ehcache.search.expression.LessThanOrEqual;
import net.sf.ehcache.search.expression.Not;
import net.sf.ehcache.search.expression.NotEqualTo;
import net.sf.ehcache.search.expression.NotILike;
import net.sf.ehcache.search.expression.NotNull;
import net.sf.ehcache.search.expression.Or;
import net.sf.ehcache.search.impl.BaseQueryInterpreter;

import org.quarorio.toolkit.search.AggregateFunction;
import org.quarorio.toolkit.search.Attribute;
import org.quarorio.toolkit.search.QueryBuilder;
import org.quarorio.toolkit.search.SearchException;
import org.quarorio.toolkit.search.SearchQueryResultSet;
import org.quarorio.toolkit.search.SortDirection;
import org.quarorio.toolkit.search.expression.Always;
import org.quarorio.toolkit.search.expression.BooleanClause;
import org.quarorio.toolkit.search.expression.Clause;
import org.quarorio.toolkit.search.expression.Equals;
import org.quarorio.toolkit.search.expression.Exists;
import org.quarorio.toolkit.search.expression.Matches;
import org.quarorio.toolkit.search.expression.OneOf;
import org.quarorio.toolkit.search.expression.Range;
import org.quarorio.toolkit.search.expression.RelationalClause;

public class QueryInterpreter extends BaseQueryInterpreter {

  /**
   * Collects every part of the query; all hooks write to it and executeQuery reads it.
   */
  private final QueryBuilder                            builder;

  /**
   * Holds no state; the hooks call its single-type methods directly, while sub-criteria of And, Or
   * and Not are routed through toClause.
   */
  private final static class ToolkitClauseProcessor {
    /**
     * Converts each criterion in order into an array of the same length, so positions match; an
     * empty input gives an empty array, and deep nesting yields an equally deep clause tree.
     */
    private Clause[] buildSubClauses(Criteria[] crits) {
      Clause[] c = new Clause[crits.length];

      int i = 0;
      for (Criteria crit : crits) {
        c[i++] = toClause(crit);
      }

      return c;
    }

    private Clause and(And criteria) {
      return new BooleanClause(BooleanClause.Operator.AND, buildSubClauses(criteria.getCriterion()));
    }

    private Clause not(Not criteria) {
      // Not wraps exactly one criterion, so it goes into a one-element array to reuse
      // buildSubClauses.
      return new BooleanClause(BooleanClause.Operator.NOT, buildSubClauses(new Criteria[] { criteria.getCriteria() }));
    }

    private Clause or(Or criteria) {
      return new BooleanClause(BooleanClause.Operator.OR, buildSubClauses(criteria.getCriterion()));
    }

    private Clause notEqualTo(NotEqualTo ne) {
      // Not-equal has no clause of its own and is written as NOT around Equals; for example, age
      // not equal to 5 becomes NOT(Equals(age, 5)).
      return new BooleanClause(BooleanClause.Operator.NOT, new Equals(ne.getAttributeName(), ne.getValue()));
    }

    private Clause equals(EqualTo eq) {
      return new Equals(eq.getAttributeName(), eq.getValue());
    }

    private Clause notNull(NotNull c) {
      // NotNull maps to Exists, so a present attribute counts as non-null; isNull below is its
      // negation.
      return new Exists(c.getAttributeName());
    }

    private Clause isNull(IsNull c) {
      return new BooleanClause(BooleanClause.Operator.NOT, new Exists(c.getAttributeName()));
    }

    private Clause matches(ILike ilike) {
      // The ILike criteria is handed over in its regex form through getRegex.
      return new Matches(ilike.getAttributeName(), ilike.getRegex());
    }

    private Clause doesNotMatch(NotILike c) {
      return new BooleanClause(BooleanClause.Operator.NOT, new Matches(c.getAttributeName(), c.getRegex()));
    }

    private Clause range(Between c) {
      // Both bounds and both inclusivity flags pass through unchanged; for example, min 1
      // inclusive and max 10 exclusive stays [1, 10).
      return new Range(c.getAttributeName(), c.getMin(), c.getMax(), c.isMinInclusive(), c.isMaxInclusive());
    }

    private Clause oneOf(InCollection c) {
      return new OneOf(c.getAttributeName(), c.values());
    }

    private Clause lessThan(LessThan c) {
      return RelationalClause.lt(c.getAttributeName(), c.getComparableValue());
    }

    private Clause greaterThan(GreaterThan c) {
      return RelationalClause.gt(c.getAttributeName(), c.getComparableValue());
    }

    private Clause lessThanOrEqual(LessThanOrEqual c) {
      return RelationalClause.lte(c.getAttributeName(), c.getComparableValue());
    }

    private Clause greaterThanOrEqual(GreaterThanOrEqual c) {
      return RelationalClause.gte(c.getAttributeName(), c.getComparableValue());
    }

    /**
     * Dispatches on runtime type, and the first instanceof check that matches wins; a type not
     * listed here, or a null criteria (where every check is false), ends in an Ehcache
     * SearchException.
     */
    private Clause toClause(Criteria c) {
      if (c instanceof AlwaysMatch) { return new Always(); }
      if (c instanceof And) { return and((And) c); }
      if (c instanceof Or) { return or((Or) c); }
      if (c instanceof NotEqualTo) { return notEqualTo((NotEqualTo) c); }
      if (c instanceof NotILike) { return doesNotMatch((NotILike) c); }
      if (c instanceof NotNull) { return notNull((NotNull) c); }
      if (c instanceof Between) { return range((Between) c); }
      if (c instanceof EqualTo) { return equals((EqualTo) c); }
      if (c instanceof IsNull) { return isNull((IsNull) c); }
      if (c instanceof ILike) { return matches((ILike) c); }
      if (c instanceof GreaterThan) { return greaterThan((GreaterThan) c); }
      if (c instanceof GreaterThanOrEqual) { return greaterThanOrEqual((GreaterThanOrEqual) c); }
      if (c instanceof InCollection) { return oneOf((InCollection) c); }
      if (c instanceof LessThan) { return lessThan((LessThan) c); }
      if (c instanceof LessThanOrEqual) { return lessThanOrEqual((LessThanOrEqual) c); }
      if (c instanceof Not) { return not((Not)c ); }
      throw new net.sf.ehcache.search.SearchException("Unknown criteria type: " + c);
    }
  }

  private final ToolkitClauseProcessor clauseHelper = new ToolkitClauseProcessor();

  public QueryInterpreter(QueryBuilder builder) {
    this.builder = builder;
  }

  public SearchQueryResultSet executeQuery() {
    try {
      // Builds the query from everything the hooks recorded and runs it; a toolkit SearchException
      // is rethrown wrapped in Ehcache's SearchException, so callers only handle the Ehcache type.
      return builder.build().execute();
    } catch (SearchException e) {
      throw new net.sf.ehcache.search.SearchException(e);
    }
  }

  @Override
  protected void maxResults(final int maxResults) {
    builder.maxResults(maxResults);
  }

  @Override
  protected void setHints(ExecutionHints hints) {
    // Of the hints, only the result batch size is used, becoming the builder's result page size.
    builder.resultPageSize(hints.getResultBatchSize());
  }

  @Override
  protected void includeKeys(final boolean include) {
    builder.includeKeys(include);
  }

  @Override
  protected void includeValues(final boolean include) {
    builder.includeValues(include);
  }

  @Override
  protected void max(final String name) {
    // Each aggregate hook adds one aggregator over the named attribute; count takes no attribute.
    builder.includeAggregator(AggregateFunction.max(name));
  }

  @Override
  protected void min(final String name) {
    builder.includeAggregator(AggregateFunction.min(name));
  }

  @Override
  protected void sum(final String name) {
    builder.includeAggregator(AggregateFunction.sum(name));
  }

  @Override
  protected void average(final String name) {
    builder.includeAggregator(AggregateFunction.average(name));
  }

  @Override
  protected void count() {
    builder.includeAggregator(AggregateFunction.count());
  }

  @Override
  protected void attribute(final String name) {
    // Attributes are built by name with Object as their value type, so no type is checked here.
    builder.includeAttribute(new Attribute<Object>(name));
  }

  @Override
  protected void attributeAscending(final String name) {
    // Ascending and descending differ only in the SortDirection passed with the same untyped
    // attribute.
    builder.addOrderBy(new Attribute<Object>(name), SortDirection.ASCENDING);
  }

  @Override
  protected void attributeDescending(final String name) {
    builder.addOrderBy(new Attribute<Object>(name), SortDirection.DESCENDING);
  }

  @Override
  protected void groupBy(final String name) {
    builder.addGroupBy(new Attribute<Object>(name));
  }

  @Override
  protected void ilike(final ILike criteria) {
    builder.addClause(clauseHelper.matches(criteria));
  }

  @Override
  protected void all() {
    // Adds the same Always clause that toClause produces for AlwaysMatch.
    builder.addClause(new Always());
  }

  @Override
  protected void and(final And criteria) {
    // The whole compound criteria, nested sub-criteria included, becomes one clause before it is
    // added.
    builder.addClause(clauseHelper.and(criteria));
  }

  @Override
  protected void or(final Or criteria) {
    builder.addClause(clauseHelper.or(criteria));
  }

  @Override
  protected void equalTo(final EqualTo criteria) {
    builder.addClause(clauseHelper.equals(criteria));
  }

  @Override
  protected void notIlike(final NotILike criteria) {
    builder.addClause(clauseHelper.doesNotMatch(criteria));
  }

  @Override
  protected void isNull(IsNull criteria) {
    builder.addClause(clauseHelper.isNull(criteria));
  }

  @Override
  protected void notNull(NotNull criteria) {
    builder.addClause(clauseHelper.notNull(criteria));
  }

  @Override
  protected void greaterThan(GreaterThan gt) {
    builder.addClause(clauseHelper.greaterThan(gt));
  }

  @Override
  protected void greaterThanEqual(GreaterThanOrEqual gte) {
    builder.addClause(clauseHelper.greaterThanOrEqual(gte));
  }

  @Override
  protected void between(final Between c) {
    builder.addClause(clauseHelper.range(c));
  }

  @Override
  protected void notEqualTerm(NotEqualTo ne) {
    // Goes through the NOT-around-Equals form, not a dedicated not-equal clause.
    builder.addClause(clauseHelper.notEqualTo(ne));
  }

  @Override
  protected void lessThanEqual(LessThanOrEqual lte) {
    builder.addClause(clauseHelper.lessThanOrEqual(lte));
  }

  @Override
  protected void lessThan(LessThan lt) {
    // Relational hooks pass the criteria's comparable value to the matching RelationalClause
    // factory.
    builder.addClause(clauseHelper.lessThan(lt));
  }
  
  @Override
  protected void in(InCollection criteria) {
    // The values are passed as InCollection.values() returns them; an empty collection yields a
    // OneOf with no values.
    builder.addClause(clauseHelper.oneOf(criteria));
  }
}
