/*
 * Controls a context: activates tunnelled MBean domains, shuts down, and reports whether it is
 * online.
 */
package com.quarorio.toolkit.express;

import java.util.Set;

public interface DSOContextControl {

  void activateTunnelledMBeanDomains(Set<String> tunnelledDomains);

  void shutdown();

  boolean isOnline();

}
