package org.quarorio.examples;

import java.io.File;
import java.util.Collections;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.terracotta.ClusteredInstanceFactory;
import net.sf.ehcache.terracotta.TerracottaClusteredInstanceHelper;

/**
 * Plays the application on the cache core: makes the clustered caches of the ehcache.xml named as
 * its argument through the clustered instance factory, as the core does, and puts a few elements
 * into each. The caches stay in the cluster for ClusteredCacheDestroyer to remove.
 */
public class ClusteredCacheExample {

  public static void main(String[] args) {
    // The ehcache.xml path is the first argument; without one this throws before any cache or
    // connection is made.
    Configuration configuration = ConfigurationFactory.parseConfiguration(new File(args[0]));
    CacheManager manager = new CacheManager(configuration);
    ClusteredInstanceFactory factory = TerracottaClusteredInstanceHelper.getInstance()
        .newClusteredInstanceFactory(Collections.emptyMap(), configuration.getTerracottaConfiguration());
    // Every cache of the configuration gets its own clustered store. For a cache named a, key 2
    // holds "a 2".
    for (String name : manager.getCacheNames()) {
      Store store = factory.createStore(manager.getCache(name));
      for (int i = 1; i <= 3; i++) {
        store.put(new Element(i, name + " " + i));
      }
      System.out.println("The clustered cache '" + name + "' holds " + store.getSize() + " elements");
    }
    // Only this client's connection ends here; the stores and their elements stay in the cluster.
    factory.shutdown();
    manager.shutdown();
  }
}
