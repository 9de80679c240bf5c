/* Stand-in for the cluster server: runs inside the client's JVM and keeps the clustered data and the connected clients in a folder, so later processes see them. */
package org.quarorio.toolkit.internal;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.quarorio.toolkit.cluster.ClusterListener;
import org.quarorio.toolkit.cluster.ClusterNode;

/**
 * The cluster of one server address on this machine. Its folder is
 * {@value #DATA_DIR_PROPERTY}/server-&lt;port&gt; (the property defaults to a folder under
 * java.io.tmpdir). Each clustered map is a log file there; each connected client a file under
 * nodes/, counted while its process lives; this JVM's clients are told of the nodes that joined or
 * left whenever the folder is next read. A lock file serializes access between processes; in one
 * JVM all clients of a folder share one server object and so one copy of the data.
 */
public final class ToolkitServer {

  public static final String              DATA_DIR_PROPERTY = "quarorio.toolkit.data.dir";
  private static final int                DEFAULT_PORT      = 9510;
  private static final Map<File, ToolkitServer> SERVERS     = new HashMap<File, ToolkitServer>();
  private static final AtomicLong         CLIENT_IDS        = new AtomicLong();

  private final File                      dir;
  private final File                      nodesDir;
  private final FileChannel               lockChannel;
  private final ReentrantLock             lock              = new ReentrantLock();
  private FileLock                        fileLock;
  private final Map<String, StoredMap>    maps              = new HashMap<String, StoredMap>();
  private final Map<String, Lock>         locks             = new ConcurrentHashMap<String, Lock>();
  private final Set<Client>               clients           = ConcurrentHashMap.newKeySet();
  private final Set<ClusterNode>          seen              = new HashSet<ClusterNode>();

  private ToolkitServer(File dir) {
    this.dir = dir;
    this.nodesDir = new File(dir, "nodes");
    nodesDir.mkdirs();
    try {
      lockChannel = FileChannel.open(new File(dir, "lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    } catch (IOException e) {
      throw new UncheckedIOException("Can't open the cluster folder " + dir, e);
    }
  }

  /**
   * The server of a cluster URL such as "localhost:9510" (a scheme and further servers after a
   * comma are allowed; the first one counts). The host must be this machine.
   */
  public static ToolkitServer forUrl(String url) {
    String server = url.trim();
    int scheme = server.indexOf("://");
    if (scheme >= 0) {
      server = server.substring(scheme + 3);
    }
    server = server.split(",")[0].trim();
    int colon = server.lastIndexOf(':');
    String host = colon < 0 ? server : server.substring(0, colon);
    int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(server.substring(colon + 1));
    try {
      InetAddress address = InetAddress.getByName(host);
      if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()
          && NetworkInterface.getByInetAddress(address) == null) { throw new IllegalStateException(
                                                                                                 "No cluster server at "
                                                                                                     + server
                                                                                                     + ": servers run on this machine only"); }
    } catch (IOException e) {
      throw new IllegalStateException("No cluster server at " + server, e);
    }

    File base = new File(System.getProperty(DATA_DIR_PROPERTY, new File(System.getProperty("java.io.tmpdir"),
                                                                         "quarorio-toolkit").getPath()));
    File dir = new File(base, "server-" + port).getAbsoluteFile();
    synchronized (SERVERS) {
      return SERVERS.computeIfAbsent(dir, ToolkitServer::new);
    }
  }

  /**
   * Connects a new client, which counts as a node until it is closed or its process ends.
   */
  public Client connect() {
    String id = ProcessHandle.current().pid() + "-" + CLIENT_IDS.incrementAndGet();
    try {
      new File(nodesDir, id).createNewFile();
    } catch (IOException e) {
      throw new UncheckedIOException("Can't join the cluster in " + dir, e);
    }
    Client client = new Client(new ClusterNode(id));
    clients.add(client);
    nodes();
    return client;
  }

  /**
   * The nodes connected now. The listeners of this JVM's open clients are told of the nodes that
   * joined or left since the last call.
   */
  synchronized Set<ClusterNode> nodes() {
    Set<ClusterNode> nodes = new LinkedHashSet<ClusterNode>();
    String[] names = nodesDir.list();
    for (String name : names == null ? new String[0] : names) {
      long pid = Long.parseLong(name.substring(0, name.indexOf('-')));
      if (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
        nodes.add(new ClusterNode(name));
      } else {
        // left without closing
        new File(nodesDir, name).delete();
      }
    }
    Set<ClusterNode> joined = new LinkedHashSet<ClusterNode>(nodes);
    joined.removeAll(seen);
    // seen keeps the nodes that left
    seen.removeAll(nodes);
    for (Client client : clients) {
      for (ClusterListener listener : client.listeners) {
        joined.forEach(listener::nodeJoined);
        seen.forEach(listener::nodeLeft);
      }
    }
    seen.clear();
    seen.addAll(nodes);
    return nodes;
  }

  StoredMap storedMap(String name) {
    synchronized (maps) {
      return maps.computeIfAbsent(name, n -> new StoredMap(dir, n));
    }
  }

  Lock lock(String name) {
    return locks.computeIfAbsent(name, n -> new ReentrantLock());
  }

  /**
   * Runs an operation on a map with the cluster locked against other threads and processes, after
   * reading the nodes (for the listeners) and, if sync is true, bringing the map up to date with the
   * other processes' writes (a destroy reads no record, so it needs none of the stored classes).
   */
  <T> T locked(StoredMap map, boolean sync, Function<StoredMap, T> operation) {
    nodes();
    lock.lock();
    try {
      if (lock.getHoldCount() == 1) {
        fileLock = lockChannel.lock();
      }
      try {
        if (sync) {
          map.sync();
        }
        return operation.apply(map);
      } finally {
        if (lock.getHoldCount() == 1) {
          fileLock.release();
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cluster data in " + dir + " unreadable", e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * One connected client: the platform service a client handle hands to the toolkit.
   */
  public final class Client {

    private final ClusterNode   node;
    private final Set<String>   tunnelledDomains = ConcurrentHashMap.newKeySet();
    final List<ClusterListener> listeners        = new CopyOnWriteArrayList<ClusterListener>();
    private volatile boolean    closed;

    private Client(ClusterNode node) {
      this.node = node;
    }

    public ToolkitServer getServer() {
      return ToolkitServer.this;
    }

    public ClusterNode getNode() {
      return node;
    }

    /**
     * Records the MBean domains this client makes visible through its connection.
     */
    public void activateTunnelledMBeanDomains(Set<String> domains) {
      tunnelledDomains.addAll(domains);
    }

    public boolean isOnline() {
      return !closed;
    }

    /**
     * Leaves the cluster; closing again does nothing.
     */
    public void close() {
      closed = true;
      clients.remove(this);
      new File(nodesDir, node.getId()).delete();
      nodes();
    }
  }
}
