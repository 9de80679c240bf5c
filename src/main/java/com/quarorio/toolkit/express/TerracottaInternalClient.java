/*
 * Describes a client that can be initialized, load classes and instantiate them reflectively by
 * class name, join with a set of tunnelled MBean domains, shut down, and report whether it is
 * initialized, online, dedicated or shut down.
 */
package com.quarorio.toolkit.express;

import java.util.Set;

public interface TerracottaInternalClient {

  // initialize the client
  void init();

  <T> T instantiate(final String className, final Class[] paramClasses, final Object[] params)
      throws Exception;

  Class loadClass(String className) throws ClassNotFoundException;

  boolean isDedicatedClient();

  /**
   * Joining can fail with ClientShutdownException, a type nested in TerracottaInternalClientImpl.
   */
  void join(Set<String> tunnelledMBeanDomains) throws TerracottaInternalClientImpl.ClientShutdownException;

  void shutdown();

  boolean isShutdown();

  Object getPlatformService();

  boolean isOnline();

  boolean isInitialized();

}
