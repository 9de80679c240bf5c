/*
 * Turns an ehcache query into calls on a single SearchBuilder as BaseQueryInterpreter walks the
 * query, then build() produces the finished search. Most callbacks forward directly to the
 * builder. And, Or and InCollection open a group, set its operator, add their children and close
 * the group, so the builder's nesting follows the criteria tree. Attributes passed to the
 * constructor are registered before any query callback, so they are requested alongside the
 * query's own.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.search.SearchBuilder;

import java.util.Set;

import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Between;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.GreaterThan;
import net.sf.ehcache.search.expression.GreaterThanOrEqual;
import net.sf.ehcache.search.expression.ILike;
import net.sf.ehcache.search.expression.InCollection;
import net.sf.ehcache.search.expression.LessThan;
import net.sf.ehcache.search.expression.LessThanOrEqual;
import net.sf.ehcache.search.expression.NotEqualTo;
import net.sf.ehcache.search.expression.NotILike;
import net.sf.ehcache.search.expression.Or;
import net.sf.ehcache.search.impl.BaseQueryInterpreter;

final class StandaloneQueryInterpreter extends BaseQueryInterpreter {

  /**
   * Accumulates state across all callbacks, so one instance describes exactly one search.
   */
  private final SearchBuilder  builder = new SearchBuilder();

  StandaloneQueryInterpreter(Set<String> extraAttributes) {
    for (String attr : extraAttributes) {
      builder.attribute(attr);
    }
  }

  SearchBuilder.Search build() {
    return builder.build();
  }

  @Override
  protected void maxResults(int maxResults) {
    builder.maxResults(maxResults);
  }

  @Override
  protected void includeKeys(boolean include) {
    builder.includeKeys(include);
  }

  @Override
  protected void includeValues(boolean include) {
    builder.includeValues(include);
  }

  @Override
  protected void max(String name) {
    builder.max(name);
  }

  @Override
  protected void min(String name) {
    builder.min(name);
  }

  @Override
  protected void sum(String name) {
    builder.sum(name);
  }

  @Override
  protected void average(String name) {
    builder.average(name);
  }

  @Override
  protected void count() {
    builder.count();
  }

  @Override
  protected void attribute(String name) {
    builder.attribute(name);
  }

  @Override
  protected void attributeAscending(String name) {
    builder.attributeAscending(name);
  }

  @Override
  protected void attributeDescending(String name) {
    builder.attributeDescending(name);
  }

  @Override
  protected void groupBy(String name) {
    builder.groupBy(name);
  }

  /**
   * Passes the criteria's regex together with the attribute name.
   */
  @Override
  protected void ilike(ILike criteria) {
    builder.ilike(criteria.getAttributeName(), criteria.getRegex());
  }

  @Override
  protected void all() {
    builder.all();
  }

  /**
   * Children added between beginGroup and endGroup are combined with the operator chosen right
   * after the group opens; processCriteria recurses, so nested And/Or become nested groups.
   */
  @Override
  protected void and(And criteria) {
     builder.beginGroup();
     builder.and();
     for (Criteria element : criteria.getCriterion()) {
       processCriteria(element);
     }
     builder.endGroup();
  }

  @Override
  protected void or(Or criteria) {
    // Same bracketing as and, but the children are combined with OR.
    builder.beginGroup();
    builder.or();
    for (Criteria element : criteria.getCriterion()) {
      processCriteria(element);
    }
    builder.endGroup();
  }

  @Override
  protected void equalTo(EqualTo term) {
    builder.term(term.getAttributeName(), term.getValue());
  }

  @Override
  protected void notIlike(NotILike criteria) {
    builder.notIlike(criteria.getAttributeName(), criteria.getRegex());
  }

  @Override
  protected void greaterThan(GreaterThan criteria) {
    // The range comparisons all pass the criteria's comparable value rather than its raw value.
    builder.greaterThan(criteria.getAttributeName(), criteria.getComparableValue());
  }

  @Override
  protected void greaterThanEqual(GreaterThanOrEqual criteria) {
    builder.greaterThanEqual(criteria.getAttributeName(), criteria.getComparableValue());
  }

  @Override
  protected void between(Between b) {
     // The attribute name is passed once for each bound, with separate inclusivity flags. Example:
     // Between("age", 18, 30, true, false) means 18 ≤ age < 30.
     builder.between(b.getAttributeName(), b.getMin(), b.getAttributeName(), b.getMax(), b.isMinInclusive(), b.isMaxInclusive());
  }

  @Override
  protected void notEqualTerm(NotEqualTo term) {
    builder.notEqualTerm(term.getAttributeName(), term.getValue());
  }

  @Override
  protected void lessThanEqual(LessThanOrEqual lte) {
    builder.lessThanEqual(lte.getAttributeName(), lte.getComparableValue());
  }

  @Override
  protected void lessThan(LessThan lt) {
    builder.lessThan(lt.getAttributeName(), lt.getComparableValue());
  }

  @Override
  protected void in(InCollection criteria) {
      // Expands membership into an OR group of equality terms. Example: in("color", {red, blue})
      // becomes (color = red OR color = blue).
      builder.beginGroup();
      builder.or();
      for (Object value : criteria.values()) {
          equalTo(new EqualTo(criteria.getAttributeName(), value));
      }
      builder.endGroup();
  }
  
}
