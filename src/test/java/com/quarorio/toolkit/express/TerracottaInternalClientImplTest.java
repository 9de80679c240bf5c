/*
 * Runs one express client through its lifecycle against a local server address, with server data
 * kept in a temporary folder. It checks that a joined client is online and is the only node its
 * toolkit sees. After shutdown, the client must be offline, the node list must be empty, and
 * joining again must fail.
 */
package com.quarorio.toolkit.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.toolkit.Toolkit;
import org.quarorio.toolkit.internal.ToolkitServer;

public class TerracottaInternalClientImplTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void joinedClientIsANodeUntilShutdownAndThenRefusesToJoin() throws Exception {
    // Set before the client is built so the data directory points into the per-test temporary
    // folder.
    System.setProperty(ToolkitServer.DATA_DIR_PROPERTY, folder.getRoot().getPath());
    TerracottaInternalClientImpl client = new TerracottaInternalClientImpl("localhost:9510", getClass()
        .getClassLoader(), true);
    client.init();
    client.join(Collections.singleton("domain"));
    assertTrue(client.isOnline());
    // The toolkit is instantiated by class name through the client, passing the client's platform
    // service as its only constructor argument.
    Toolkit toolkit = client.instantiate("org.quarorio.toolkit.internal.ToolkitImpl",
                                         new Class[] { ToolkitServer.Client.class },
                                         new Object[] { client.getPlatformService() });
    assertEquals(Collections.singleton(toolkit.getClusterInfo().getCurrentNode()), toolkit.getClusterInfo().getNodes());

    client.shutdown();
    assertFalse(client.isOnline());
    assertTrue(toolkit.getClusterInfo().getNodes().isEmpty());
    try {
      // Even an empty domain set is refused once the client is shut down.
      client.join(Collections.<String> emptySet());
      fail();
    } catch (TerracottaInternalClientImpl.ClientShutdownException e) {
      assertTrue(client.isShutdown());
    }
  }
}
