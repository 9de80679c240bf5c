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
  private DSOContextControl         contextControl;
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
    // Only the first call looks the server up; later calls keep it.
    if (server == null) {
      server = ToolkitServer.forUrl(url);
    }
  }

  @Override
  public synchronized void join(Set<String> tunnelledMBeanDomains) throws ClientShutdownException {
    // Shutdown is never undone, so once shut down this client can not join again.
    if (shutdown) { throw new ClientShutdownException(); }
    init();
    // Only the first join connects. Later joins reuse that connection and only activate the given
    // domains on it.
    if (contextControl == null) {
      connection = server.connect();
      contextControl = new ConnectionContextControl(connection);
    }
    contextControl.activateTunnelledMBeanDomains(tunnelledMBeanDomains);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T instantiate(String className, Class[] paramClasses, Object[] params) throws Exception {
    // Picks the public constructor matching paramClasses; a failure inside it comes back as
    // InvocationTargetException.
    return (T) loadClass(className).getConstructor(paramClasses).newInstance(params);
  }

  @Override
  public Class loadClass(String className) throws ClassNotFoundException {
    // The class is initialised here, so its static initialisers run at this call.
    return Class.forName(className, true, loader);
  }

  @Override
  public boolean isDedicatedClient() {
    return dedicated;
  }

  @Override
  public synchronized void shutdown() {
    // The flag holds even if this comes before any join. The connection is closed but kept, so
    // getPlatformService still returns it.
    shutdown = true;
    if (contextControl != null) {
      contextControl.shutdown();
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
    // Throws until a join has connected.
    if (connection == null) { throw new IllegalStateException("The client has not joined the cluster"); }
    return connection;
  }

  @Override
  public synchronized boolean isOnline() {
    // False before the first join; after it, whatever the connection reports.
    return contextControl != null && contextControl.isOnline();
  }

  @Override
  public synchronized boolean isInitialized() {
    // True once init has found the server, whether joined or shut down since.
    return server != null;
  }

  /**
   * Context control over a server connection.
   */
  private static final class ConnectionContextControl implements DSOContextControl {

    private final ToolkitServer.Client connection;

    private ConnectionContextControl(ToolkitServer.Client connection) {
      this.connection = connection;
    }

    @Override
    public void activateTunnelledMBeanDomains(Set<String> tunnelledDomains) {
      connection.activateTunnelledMBeanDomains(tunnelledDomains);
    }

    @Override
    public void shutdown() {
      connection.close();
    }

    @Override
    public boolean isOnline() {
      return connection.isOnline();
    }
  }
}
