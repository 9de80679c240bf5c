package net.sf.ehcache.store.restartability;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.InvalidConfigurationException;

/**
 * The rules a restartable cache's configuration must keep against the one stored with its data:
 * the settings that decide how the data was written (the tier holding it, the persistence
 * strategy, the transactional mode, search) may not change; sizes and lifespans may.
 */
public final class ConfigurationRules {

  /**
   * NAMES and RULES are paired by index and must keep the same length and order. The loop runs
   * over NAMES, so a rule without a name is never checked.
   */
  private static final String[] NAMES = {"name", "overflowToOffHeap", "persistence strategy", "transactionalMode", "searchable"};
  private static final List<Function<CacheConfiguration, Object>> RULES = List.of(
      CacheConfiguration::getName,
      CacheConfiguration::isOverflowToOffHeap,
      c -> c.getPersistenceConfiguration() == null ? null : c.getPersistenceConfiguration().getStrategy(),
      CacheConfiguration::getTransactionalMode,
      CacheConfiguration::isSearchable);

  private ConfigurationRules() {
  }

  /**
   * @throws InvalidConfigurationException naming every setting that differs from the stored one
   */
  public static void validateConfig(CacheConfiguration existing, CacheConfiguration proposed) throws InvalidConfigurationException {
    List<String> changes = new ArrayList<String>();
    for (int i = 0; i < NAMES.length; i++) {
      Object was = RULES.get(i).apply(existing);
      Object now = RULES.get(i).apply(proposed);
      // Objects.equals treats null on both sides as unchanged.
      if (!Objects.equals(was, now)) {
        changes.add(NAMES[i] + " was " + was + ", is now " + now);
      }
    }
    if (!changes.isEmpty()) {
      // The name is itself a rule, so the message uses the stored name.
      throw new InvalidConfigurationException("The configuration of restartable cache '" + existing.getName()
          + "' does not match the one stored with its data: " + String.join("; ", changes));
    }
  }
}
