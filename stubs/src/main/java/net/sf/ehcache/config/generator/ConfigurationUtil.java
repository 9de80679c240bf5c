/* Stand-in for the cache core's ConfigurationUtil: writes configurations back as the cache XML that ConfigurationFactory reads. */
package net.sf.ehcache.config.generator;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.NonstopConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;

/**
 * Generates the cache XML.
 */
public final class ConfigurationUtil {

  private ConfigurationUtil() {
  }

  /**
   * One cache element.
   */
  public static String generateCacheConfigurationText(Configuration config, CacheConfiguration c) {
    // Only the attributes and child elements written below come out of this stub, and the config
    // argument is never read; the library's generator also writes other cache settings, such as
    // memoryStoreEvictionPolicy and the event listener factories.
    StringBuilder sb = new StringBuilder("<cache");
    attr(sb, "name", c.getName());
    attr(sb, "maxEntriesLocalHeap", String.valueOf(c.getMaxEntriesLocalHeap()));
    if (c.isMaxBytesLocalOffHeapPercentageSet()) {
      attr(sb, "maxBytesLocalOffHeap", c.getMaxBytesLocalOffHeapPercentage() + "%");
    } else if (c.getMaxBytesLocalOffHeap() > 0) {
      attr(sb, "maxBytesLocalOffHeap", String.valueOf(c.getMaxBytesLocalOffHeap()));
    }
    if (c.isOverflowToOffHeapSet()) {
      attr(sb, "overflowToOffHeap", String.valueOf(c.isOverflowToOffHeap()));
    }
    attr(sb, "eternal", String.valueOf(c.isEternal()));
    attr(sb, "timeToLiveSeconds", String.valueOf(c.getTimeToLiveSeconds()));
    attr(sb, "timeToIdleSeconds", String.valueOf(c.getTimeToIdleSeconds()));
    attr(sb, "diskPersistent", String.valueOf(c.isDiskPersistent()));
    attr(sb, "diskAccessStripes", String.valueOf(c.getDiskAccessStripes()));
    attr(sb, "copyOnRead", String.valueOf(c.isCopyOnRead()));
    attr(sb, "copyOnWrite", String.valueOf(c.isCopyOnWrite()));
    attr(sb, "transactionalMode", c.getTransactionalMode().name().toLowerCase());
    sb.append(">\n");
    if (c.getPersistenceConfiguration() != null) {
      sb.append("    <persistence");
      attr(sb, "strategy", c.getPersistenceConfiguration().getStrategy().name().toLowerCase());
      attr(sb, "synchronousWrites", String.valueOf(c.getPersistenceConfiguration().getSynchronousWrites()));
      sb.append("/>\n");
    }
    if (c.getPinningConfiguration() != null) {
      sb.append("    <pinning");
      attr(sb, "store", c.getPinningConfiguration().getStore().name().toLowerCase());
      sb.append("/>\n");
    }
    if (c.getSearchable() != null) {
      sb.append("    <searchable");
      attr(sb, "allowDynamicIndexing", String.valueOf(c.getSearchable().isDynamicIndexingAllowed()));
      sb.append(">\n");
      for (SearchAttribute sa : c.getSearchAttributes().values()) {
        sb.append("      <searchAttribute");
        attr(sb, "name", sa.getName());
        attr(sb, "class", sa.getClassName());
        attr(sb, "expression", sa.getExpression());
        attr(sb, "type", sa.getTypeName());
        sb.append("/>\n");
      }
      sb.append("    </searchable>\n");
    }
    if (c.getTerracottaConfiguration() != null) {
      NonstopConfiguration n = c.getTerracottaConfiguration().getNonstopConfiguration();
      sb.append("    <terracotta");
      attr(sb, "clustered", String.valueOf(c.getTerracottaConfiguration().isClustered()));
      sb.append(">\n      <nonstop");
      attr(sb, "timeoutMillis", String.valueOf(n.getTimeoutMillis()));
      attr(sb, "searchTimeoutMillis", String.valueOf(n.getSearchTimeoutMillis()));
      sb.append("/>\n    </terracotta>\n");
    }
    sizeOfPolicy(sb, c.getSizeOfPolicyConfiguration(), "    ");
    return sb.append("</cache>\n").toString();
  }

  private static void sizeOfPolicy(StringBuilder sb, SizeOfPolicyConfiguration s, String indent) {
    if (s != null) {
      sb.append(indent).append("<sizeOfPolicy");
      attr(sb, "maxDepth", String.valueOf(s.getMaxDepth()));
      attr(sb, "maxDepthExceededBehavior", s.getMaxDepthExceededBehavior().name().toLowerCase());
      sb.append("/>\n");
    }
  }

  private static void attr(StringBuilder sb, String name, String value) {
    if (value != null) {
      sb.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;")
          .replace("<", "&lt;")).append('"');
    }
  }
}
