/* Stand-in for the cache core's search Criteria: a node of a query's criteria tree. */
package net.sf.ehcache.search.expression;

/**
 * A condition on elements, a node of a query's criteria tree. The backends that run queries read
 * the tree through the node classes' accessors and evaluate it themselves.
 */
public interface Criteria {
}
