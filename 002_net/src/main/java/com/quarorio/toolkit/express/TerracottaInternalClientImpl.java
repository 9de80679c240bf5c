package com.quarorio.toolkit.express;

import java.util.Set;

import org.quarorio.toolkit.internal.ToolkitServer;

/**
 * Client handle on the cluster server at one URL. init finds the server, join connects this client
 * as a node and activates its tunnelled MBean domains, shutdown leaves the cluster for good. The
 * connection is the platform service that toolkit classes made through instantiate take.
 */
public class TerracottaInternalClientImpl implements TerracottaInternalClient {

  /**
   * Thrown by join once the client has been shut down.
   */
  public static class ClientShutdownException extends Exception {

    public ClientShutdownException() {
      super("The client has been shut down");
    }
  }

  private final String              url;
  private final ClassLoader         loader;
  private final boolean             dedicated;
  private ToolkitServer             server;
  private ToolkitServer.Client      connection;
  private boolean                   shutdown;

  /**
   * @param url the cluster URL, such as "localhost:9510"
   * @param loader loads the classes made through loadClass and instantiate
   * @param dedicated whether this client serves one user only instead of being shared
   */
  public TerracottaInternalClientImpl(String url, ClassLoader loader, boolean dedicated) {
    this.url = url;
    this.loader = loader;
    this.dedicated = dedicated;
  }

  @Override
  public synchronized void init() {
    if (server == null) {
      server = ToolkitServer.forUrl(url);
    }
  }

  @Override
  public synchronized void join(Set<String> tunnelledMBeanDomains) throws ClientShutdownException {
    if (shutdown) { throw new ClientShutdownException(); }
    init();
    if (connection == null) {
      connection = server.connect();
    }
    connection.activateTunnelledMBeanDomains(tunnelledMBeanDomains);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T instantiate(String className, Class[] paramClasses, Object[] params) throws Exception {
    return (T) loadClass(className).getConstructor(paramClasses).newInstance(params);
  }

  @Override
  public Class loadClass(String className) throws ClassNotFoundException {
    return Class.forName(className, true, loader);
  }

  @Override
  public boolean isDedicatedClient() {
    return dedicated;
  }

  @Override
  public synchronized void shutdown() {
    shutdown = true;
    if (connection != null) {
      connection.close();
    }
  }

  @Override
  public synchronized boolean isShutdown() {
    return shutdown;
  }

  /**
   * The server connection, once joined.
   */
  @Override
  public synchronized Object getPlatformService() {
    if (connection == null) { throw new IllegalStateException("The client has not joined the cluster"); }
    return connection;
  }

  @Override
  public synchronized boolean isOnline() {
    return connection != null && connection.isOnline();
  }

  @Override
  public synchronized boolean isInitialized() {
    return server != null;
  }
}
