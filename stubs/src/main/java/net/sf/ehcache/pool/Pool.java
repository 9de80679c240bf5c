/* Stand-in for the cache core's Pool: a shared size budget that stores draw on through accessors. */
package net.sf.ehcache.pool;

import java.util.Collection;

/**
 * A size budget shared by its accessors. getSize is negative for a pool that keeps no tally.
 */
public interface Pool {

  long getSize();

  long getMaxSize();

  PoolAccessor createPoolAccessor(PoolParticipant participant, int maxDepth, boolean abortWhenMaxDepthExceeded);

  void registerPoolAccessor(PoolAccessor accessor);

  void removePoolAccessor(PoolAccessor accessor);

  Collection<PoolAccessor> getPoolAccessors();
}
