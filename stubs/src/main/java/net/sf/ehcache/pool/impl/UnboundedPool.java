/* Stand-in for the cache core's UnboundedPool: a pool without limit that accepts every entry and keeps no tally. */
package net.sf.ehcache.pool.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolParticipant;

/**
 * A pool that never refuses; sizes are reported as -1 (not tallied).
 */
public class UnboundedPool implements Pool {

  private final Set<PoolAccessor> accessors = ConcurrentHashMap.newKeySet();

  @Override
  public long getSize() {
    return -1L;
  }

  @Override
  public long getMaxSize() {
    return -1L;
  }

  @Override
  public PoolAccessor createPoolAccessor(PoolParticipant participant, int maxDepth, boolean abortWhenMaxDepthExceeded) {
    PoolAccessor accessor = new UnboundedPoolAccessor();
    accessors.add(accessor);
    return accessor;
  }

  @Override
  public void registerPoolAccessor(PoolAccessor accessor) {
    accessors.add(accessor);
  }

  @Override
  public void removePoolAccessor(PoolAccessor accessor) {
    accessors.remove(accessor);
  }

  @Override
  public Collection<PoolAccessor> getPoolAccessors() {
    return Collections.unmodifiableSet(accessors);
  }

  private final class UnboundedPoolAccessor implements PoolAccessor {

    @Override
    public long add(Object key, Object value, Object container, boolean force) {
      return 0L;
    }

    @Override
    public long delete(long sizeOf) {
      return 0L;
    }

    @Override
    public long getSize() {
      return -1L;
    }

    @Override
    public void clear() {
    }

    @Override
    public void unlink() {
      accessors.remove(this);
    }
  }
}
