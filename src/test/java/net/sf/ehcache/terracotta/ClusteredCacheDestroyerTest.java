package net.sf.ehcache.terracotta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.examples.ClusteredCacheExample;
import org.quarorio.toolkit.internal.ToolkitServer;

/**
 * Runs ClusteredCacheDestroyer as a separate process against caches made in this JVM, checking its
 * exit code and printed messages.
 */
public class ClusteredCacheDestroyerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private File xml;
  private File data;

  @Before
  public void setUp() throws Exception {
    data = folder.newFolder("data");
    xml = folder.newFile("ehcache.xml");
    Files.write(xml.toPath(), ("<ehcache name='shop'><terracottaConfig url='localhost:9510'/>"
                               + "<cache name='orders'><terracotta/></cache><cache name='customers'><terracotta/></cache>"
                               + "</ehcache>").getBytes(StandardCharsets.UTF_8));
    // Both this JVM and the child process (via -D) must use the same data directory. tearDown
    // clears the property so later tests do not inherit it.
    System.setProperty(ToolkitServer.DATA_DIR_PROPERTY, data.getPath());
  }

  @After
  public void tearDown() {
    System.clearProperty(ToolkitServer.DATA_DIR_PROPERTY);
  }

  /** A value of the application's own class, which the destroyer's class path lacks. */
  static final class Item implements Serializable {
  }

  /** Makes both caches with an element each and stays connected. */
  private ClusteredInstanceFactory makeCaches() {
    Configuration configuration = ConfigurationFactory.parseConfiguration(xml);
    CacheManager manager = new CacheManager(configuration);
    ClusteredInstanceFactory factory = TerracottaClusteredInstanceHelper.getInstance()
        .newClusteredInstanceFactory(Collections.emptyMap(), configuration.getTerracottaConfiguration());
    for (String name : manager.getCacheNames()) {
      // Each cache holds an Item, whose class the destroyer cannot load, so destroying must work
      // without reading values.
      factory.createStore(manager.getCache(name)).put(new Element(1, new Item()));
    }
    manager.shutdown();
    return factory;
  }

  /** Runs the destroyer in its own process without the test classes; gives its exit code, then its output. */
  private List<Object> destroyer(String... args) throws Exception {
    // The test classes directory is dropped from the child's class path. This only matches when
    // the entry is exactly this path string.
    String tests = new File(Item.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    List<String> classPath = new ArrayList<String>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
    classPath.remove(tests);
    List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-D" + ToolkitServer.DATA_DIR_PROPERTY + "=" + data.getPath(), "-cp", String.join(File.pathSeparator, classPath),
        ClusteredCacheDestroyer.class.getName()));
    command.addAll(Arrays.asList(args));
    // stderr is merged into stdout so messages on either stream are checked. Output is read fully
    // before waitFor, so a full pipe cannot stall the child.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return Arrays.<Object> asList(process.waitFor(), out);
  }

  private static void assertRun(List<Object> run, int exit, String message) {
    assertEquals(run.toString(), exit, run.get(0));
    assertTrue(run.toString(), ((String) run.get(1)).contains(message));
  }

  @Test
  public void destroysACacheMadeEarlierThenFindsItGone() throws Exception {
    // The factory is shut down so that no client is connected when the destroyer runs.
    makeCaches().shutdown();
    assertRun(destroyer(xml.getPath(), "orders"), 0, "Cache 'orders' successfully destroyed.");
    // Destroying an already destroyed cache still exits 0 and reports that it does not exist.
    assertRun(destroyer(xml.getPath(), "orders"), 0, "Cache 'orders' does not exist.");
    assertRun(destroyer(xml.getPath(), "customers"), 0, "Cache 'customers' successfully destroyed.");
  }

  @Test
  public void argumentErrorsExitWithTheirMessage() throws Exception {
    assertRun(destroyer(xml.getPath()), 1, "Usage: ");
    assertRun(destroyer(new File(folder.getRoot(), "none.xml").getPath(), "orders"), 1,
              "none.xml does not exist or is not a file.");
    assertRun(destroyer(xml.getPath(), "nosuch"), 1, "nosuch does not name a cache in the specified ehcache xml.");
  }

  @Test
  public void destroysTheCachesTheExampleMade() throws Exception {
    // This path is resolved against the working directory of the test run.
    String exampleXml = "examples/src/main/java/org/quarorio/examples/ehcache.xml";
    ClusteredCacheExample.main(new String[] { exampleXml });
    assertRun(destroyer(exampleXml, "customers"), 0, "Cache 'customers' successfully destroyed.");
  }

  @Test
  public void refusesWhileAnotherClientIsConnected() throws Exception {
    ClusteredInstanceFactory factory = makeCaches();
    // At this point the only node in the topology is this JVM's own client.
    assertEquals(Collections.singletonList(factory.getTopology().getCurrentNode()),
                 new ArrayList<Object>(factory.getTopology().getNodes()));
    List<Object> refused = destroyer(xml.getPath(), "orders");
    assertRun(refused, 1, "more than one client is connected");
    // The refusal names the id of the client that is still connected.
    assertRun(refused, 1, factory.getTopology().getCurrentNode().getId());
    factory.shutdown();
    assertRun(destroyer(xml.getPath(), "orders"), 0, "successfully destroyed");
  }
}
