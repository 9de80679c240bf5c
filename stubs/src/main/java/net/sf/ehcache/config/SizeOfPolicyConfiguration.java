/* Stand-in for the cache core's SizeOfPolicyConfiguration: how deep object sizing goes and what happens past that depth. */
package net.sf.ehcache.config;

import net.sf.ehcache.Ehcache;

/**
 * Sizing depth limit; a cache's own policy wins over its manager's, else the defaults apply.
 */
public class SizeOfPolicyConfiguration {

  public static final int DEFAULT_MAX_SIZEOF_DEPTH = 1000;
  public static final MaxDepthExceededBehavior DEFAULT_MAX_DEPTH_EXCEEDED_BEHAVIOR = MaxDepthExceededBehavior.CONTINUE;

  /**
   * What to do past the maximum depth.
   */
  public enum MaxDepthExceededBehavior {
    CONTINUE, ABORT
  }

  private int maxDepth = DEFAULT_MAX_SIZEOF_DEPTH;
  private MaxDepthExceededBehavior maxDepthExceededBehavior = DEFAULT_MAX_DEPTH_EXCEEDED_BEHAVIOR;

  public SizeOfPolicyConfiguration maxDepth(int maxDepth) {
    this.maxDepth = maxDepth;
    return this;
  }

  public SizeOfPolicyConfiguration maxDepthExceededBehavior(String behavior) {
    this.maxDepthExceededBehavior = MaxDepthExceededBehavior.valueOf(behavior.toUpperCase());
    return this;
  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public MaxDepthExceededBehavior getMaxDepthExceededBehavior() {
    return maxDepthExceededBehavior;
  }

  public static int resolveMaxDepth(Ehcache cache) {
    SizeOfPolicyConfiguration policy = resolve(cache);
    return policy == null ? DEFAULT_MAX_SIZEOF_DEPTH : policy.getMaxDepth();
  }

  public static MaxDepthExceededBehavior resolveBehavior(Ehcache cache) {
    SizeOfPolicyConfiguration policy = resolve(cache);
    return policy == null ? DEFAULT_MAX_DEPTH_EXCEEDED_BEHAVIOR : policy.getMaxDepthExceededBehavior();
  }

  private static SizeOfPolicyConfiguration resolve(Ehcache cache) {
    if (cache == null) {
      return null;
    }
    SizeOfPolicyConfiguration own = cache.getCacheConfiguration().getSizeOfPolicyConfiguration();
    if (own != null || cache.getCacheManager() == null) {
      return own;
    }
    return cache.getCacheManager().getConfiguration().getSizeOfPolicyConfiguration();
  }
}
