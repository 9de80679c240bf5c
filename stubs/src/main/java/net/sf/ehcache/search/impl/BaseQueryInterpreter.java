/* Stand-in for the cache core's BaseQueryInterpreter: walks a query and calls a backend's hooks. */
package net.sf.ehcache.search.impl;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Direction;
import net.sf.ehcache.search.ExecutionHints;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.aggregator.AggregatorInstance;
import net.sf.ehcache.search.aggregator.Average;
import net.sf.ehcache.search.aggregator.Count;
import net.sf.ehcache.search.aggregator.Max;
import net.sf.ehcache.search.aggregator.Min;
import net.sf.ehcache.search.aggregator.Sum;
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
import net.sf.ehcache.store.StoreQuery;

/**
 * Walks a query and hands each part of it to the hook a search backend implements: first the hints,
 * the parts of each result to return, the cap, the requested attributes, the orderings, the
 * group-by attributes and the aggregators, then the criteria tree. A Not has no hook of its own: it
 * is pushed down into the criteria it wraps (De Morgan for And and Or), so backends only see the
 * negated leaf forms.
 */
public abstract class BaseQueryInterpreter {

  /**
   * Hands the whole query to the hooks, in the order given above.
   */
  public void process(StoreQuery query) {
    ExecutionHints hints = query.getExecutionHints();
    if (hints != null) {
      setHints(hints);
    }
    includeKeys(query.requestsKeys());
    includeValues(query.requestsValues());
    maxResults(query.maxResults());

    for (Attribute<?> attribute : query.requestedAttributes()) {
      attribute(attribute.getAttributeName());
    }
    for (StoreQuery.Ordering ordering : query.getOrdering()) {
      if (ordering.getDirection() == Direction.DESCENDING) {
        attributeDescending(ordering.getAttribute().getAttributeName());
      } else {
        attributeAscending(ordering.getAttribute().getAttributeName());
      }
    }
    for (Attribute<?> attribute : query.groupByAttributes()) {
      groupBy(attribute.getAttributeName());
    }
    for (AggregatorInstance<?> aggregator : query.getAggregatorInstances()) {
      aggregator(aggregator);
    }

    Criteria criteria = query.getCriteria();
    processCriteria(criteria == null ? new AlwaysMatch() : criteria);
  }

  private void aggregator(AggregatorInstance<?> aggregator) {
    if (aggregator instanceof Count) {
      count();
    } else if (aggregator instanceof Max) {
      max(aggregator.getAttribute().getAttributeName());
    } else if (aggregator instanceof Min) {
      min(aggregator.getAttribute().getAttributeName());
    } else if (aggregator instanceof Sum) {
      sum(aggregator.getAttribute().getAttributeName());
    } else if (aggregator instanceof Average) {
      average(aggregator.getAttribute().getAttributeName());
    } else {
      throw new SearchException("Unknown aggregator type: " + aggregator);
    }
  }

  /**
   * Hands one criteria node to its hook; backends call it again for the children of And and Or.
   */
  protected void processCriteria(Criteria c) {
    if (c instanceof AlwaysMatch) {
      all();
    } else if (c instanceof And) {
      and((And) c);
    } else if (c instanceof Or) {
      or((Or) c);
    } else if (c instanceof Not) {
      processCriteria(negate(((Not) c).getCriteria()));
    } else if (c instanceof EqualTo) {
      equalTo((EqualTo) c);
    } else if (c instanceof NotEqualTo) {
      notEqualTerm((NotEqualTo) c);
    } else if (c instanceof ILike) {
      ilike((ILike) c);
    } else if (c instanceof NotILike) {
      notIlike((NotILike) c);
    } else if (c instanceof IsNull) {
      isNull((IsNull) c);
    } else if (c instanceof NotNull) {
      notNull((NotNull) c);
    } else if (c instanceof GreaterThan) {
      greaterThan((GreaterThan) c);
    } else if (c instanceof GreaterThanOrEqual) {
      greaterThanEqual((GreaterThanOrEqual) c);
    } else if (c instanceof LessThan) {
      lessThan((LessThan) c);
    } else if (c instanceof LessThanOrEqual) {
      lessThanEqual((LessThanOrEqual) c);
    } else if (c instanceof Between) {
      between((Between) c);
    } else if (c instanceof InCollection) {
      in((InCollection) c);
    } else {
      throw new SearchException("Unknown criteria type: " + c);
    }
  }

  /**
   * The criteria that matches exactly the elements c does not match.
   */
  private static Criteria negate(Criteria c) {
    if (c instanceof Not) {
      return ((Not) c).getCriteria();
    } else if (c instanceof And) {
      return new Or(negateAll(((And) c).getCriterion()));
    } else if (c instanceof Or) {
      return new And(negateAll(((Or) c).getCriterion()));
    } else if (c instanceof EqualTo) {
      return new NotEqualTo(((EqualTo) c).getAttributeName(), ((EqualTo) c).getValue());
    } else if (c instanceof NotEqualTo) {
      return new EqualTo(((NotEqualTo) c).getAttributeName(), ((NotEqualTo) c).getValue());
    } else if (c instanceof ILike) {
      return new NotILike(((ILike) c).getAttributeName(), ((ILike) c).getRegex());
    } else if (c instanceof NotILike) {
      return new ILike(((NotILike) c).getAttributeName(), ((NotILike) c).getRegex());
    } else if (c instanceof IsNull) {
      return new NotNull(((IsNull) c).getAttributeName());
    } else if (c instanceof NotNull) {
      return new IsNull(((NotNull) c).getAttributeName());
    } else if (c instanceof GreaterThan) {
      return new LessThanOrEqual(((GreaterThan) c).getAttributeName(), ((GreaterThan) c).getComparableValue());
    } else if (c instanceof GreaterThanOrEqual) {
      return new LessThan(((GreaterThanOrEqual) c).getAttributeName(), ((GreaterThanOrEqual) c).getComparableValue());
    } else if (c instanceof LessThan) {
      return new GreaterThanOrEqual(((LessThan) c).getAttributeName(), ((LessThan) c).getComparableValue());
    } else if (c instanceof LessThanOrEqual) {
      return new GreaterThan(((LessThanOrEqual) c).getAttributeName(), ((LessThanOrEqual) c).getComparableValue());
    } else if (c instanceof Between) {
      Between b = (Between) c;
      String name = b.getAttributeName();
      return new Or(b.isMinInclusive() ? new LessThan(name, b.getMin()) : new LessThanOrEqual(name, b.getMin()),
          b.isMaxInclusive() ? new GreaterThan(name, b.getMax()) : new GreaterThanOrEqual(name, b.getMax()));
    } else if (c instanceof InCollection) {
      InCollection in = (InCollection) c;
      if (in.values().isEmpty()) {
        return new AlwaysMatch();
      }
      List<Criteria> notEquals = new ArrayList<Criteria>(in.values().size());
      for (Object value : in.values()) {
        notEquals.add(new NotEqualTo(in.getAttributeName(), value));
      }
      return new And(notEquals.toArray(new Criteria[0]));
    } else {
      // the negation of AlwaysMatch matches nothing, which no criteria here expresses
      throw new SearchException("Cannot negate criteria: " + c);
    }
  }

  private static Criteria[] negateAll(Criteria[] criteria) {
    Criteria[] negated = new Criteria[criteria.length];
    for (int i = 0; i < criteria.length; i++) {
      negated[i] = new Not(criteria[i]);
    }
    return negated;
  }

  /**
   * Passes the query's hints on; backends without tunable execution ignore them.
   */
  protected void setHints(ExecutionHints hints) {
    // no hints to apply
  }

  /**
   * @param maxResults the cap on the number of results, -1 for none
   */
  protected abstract void maxResults(int maxResults);

  protected abstract void includeKeys(boolean include);

  protected abstract void includeValues(boolean include);

  protected abstract void max(String name);

  protected abstract void min(String name);

  protected abstract void sum(String name);

  protected abstract void average(String name);

  protected abstract void count();

  protected abstract void attribute(String name);

  protected abstract void attributeAscending(String name);

  protected abstract void attributeDescending(String name);

  protected abstract void groupBy(String name);

  protected abstract void all();

  protected abstract void and(And criteria);

  protected abstract void or(Or criteria);

  protected abstract void equalTo(EqualTo criteria);

  protected abstract void notEqualTerm(NotEqualTo criteria);

  protected abstract void ilike(ILike criteria);

  protected abstract void notIlike(NotILike criteria);

  /**
   * Backends that can't test for a missing attribute leave this as is and refuse the query.
   */
  protected void isNull(IsNull criteria) {
    throw new SearchException("IsNull criteria is not supported by this search: " + criteria);
  }

  /**
   * Backends that can't test for a present attribute leave this as is and refuse the query.
   */
  protected void notNull(NotNull criteria) {
    throw new SearchException("NotNull criteria is not supported by this search: " + criteria);
  }

  protected abstract void greaterThan(GreaterThan criteria);

  protected abstract void greaterThanEqual(GreaterThanOrEqual criteria);

  protected abstract void lessThan(LessThan criteria);

  protected abstract void lessThanEqual(LessThanOrEqual criteria);

  protected abstract void between(Between criteria);

  protected abstract void in(InCollection criteria);
}
