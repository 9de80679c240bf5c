/* Stand-in for the cache core's ConfigurationFactory: reads the cache XML (manager, diskStore, terracottaConfig, caches) with the JDK's parser. */
package net.sf.ehcache.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import net.sf.ehcache.CacheException;

/**
 * Builds configurations from the cache XML. The root element carries the manager's name and
 * maxBytesLocalOffHeap; children are diskStore (path), terracottaConfig (url, wanEnabledTSA),
 * sizeOfPolicy and cache elements. A cache element carries its sizes, lifespan and flags as
 * attributes and persistence, pinning, searchable, terracotta and sizeOfPolicy children.
 */
public final class ConfigurationFactory {

  private ConfigurationFactory() {
  }

  public static Configuration parseConfiguration(File file) throws CacheException {
    try (InputStream in = new FileInputStream(file)) {
      return parseConfiguration(in);
    } catch (IOException e) {
      throw new CacheException("Cannot read configuration file " + file, e);
    }
  }

  /**
   * The XML is parsed as it stands, so ${...} system-property tokens stay literal, unlike the
   * cache core, which substitutes them before parsing.
   */
  public static Configuration parseConfiguration(InputStream in) throws CacheException {
    Element root = parse(in);
    Configuration config = new Configuration();
    if (root.hasAttribute("name")) {
      config.name(root.getAttribute("name"));
    }
    if (root.hasAttribute("maxBytesLocalOffHeap")) {
      config.maxBytesLocalOffHeap(root.getAttribute("maxBytesLocalOffHeap"));
    }
    for (Element child : children(root)) {
      switch (child.getTagName()) {
        case "diskStore":
          config.diskStore(expandPath(child.getAttribute("path")));
          break;
        case "terracottaConfig":
          config.terracotta(new TerracottaClientConfiguration().url(attr(child, "url"))
              .wanEnabledTSA(Boolean.parseBoolean(child.getAttribute("wanEnabledTSA"))));
          break;
        case "sizeOfPolicy":
          config.sizeOfPolicy(sizeOfPolicy(child));
          break;
        case "cache":
          config.addCache(cache(child));
          break;
        // Unknown root children are skipped silently here, while the cache core's parser rejects
        // elements and attributes it does not know and fails the whole configuration.
        default:
          break;
      }
    }
    return config;
  }

  /**
   * Reads one cache element.
   */
  public static CacheConfiguration parseCacheConfiguration(String xml) throws CacheException {
    Element root = parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    if (!"cache".equals(root.getTagName())) {
      throw new CacheException("Expected a cache element, found " + root.getTagName());
    }
    return cache(root);
  }

  private static CacheConfiguration cache(Element e) {
    CacheConfiguration c = new CacheConfiguration().name(attr(e, "name"));
    if (c.getName() == null) {
      throw new InvalidConfigurationException("A cache element needs a name");
    }
    if (e.hasAttribute("maxEntriesLocalHeap")) {
      c.maxEntriesLocalHeap(Long.parseLong(e.getAttribute("maxEntriesLocalHeap")));
    }
    if (e.hasAttribute("maxBytesLocalOffHeap")) {
      c.maxBytesLocalOffHeap(e.getAttribute("maxBytesLocalOffHeap"));
    }
    if (e.hasAttribute("overflowToOffHeap")) {
      c.overflowToOffHeap(Boolean.parseBoolean(e.getAttribute("overflowToOffHeap")));
    }
    if (e.hasAttribute("overflowToDisk")) {
      c.overflowToDisk(Boolean.parseBoolean(e.getAttribute("overflowToDisk")));
    }
    c.diskPersistent(Boolean.parseBoolean(e.getAttribute("diskPersistent")));
    c.eternal(Boolean.parseBoolean(e.getAttribute("eternal")));
    c.copyOnRead(Boolean.parseBoolean(e.getAttribute("copyOnRead")));
    c.copyOnWrite(Boolean.parseBoolean(e.getAttribute("copyOnWrite")));
    if (e.hasAttribute("timeToLiveSeconds")) {
      c.timeToLiveSeconds(Long.parseLong(e.getAttribute("timeToLiveSeconds")));
    }
    if (e.hasAttribute("timeToIdleSeconds")) {
      c.timeToIdleSeconds(Long.parseLong(e.getAttribute("timeToIdleSeconds")));
    }
    if (e.hasAttribute("diskAccessStripes")) {
      c.diskAccessStripes(Integer.parseInt(e.getAttribute("diskAccessStripes")));
    }
    if (e.hasAttribute("transactionalMode")) {
      c.transactionalMode(e.getAttribute("transactionalMode"));
    }
    for (Element child : children(e)) {
      switch (child.getTagName()) {
        case "persistence":
          c.persistence(new PersistenceConfiguration().strategy(child.getAttribute("strategy"))
              .synchronousWrites(Boolean.parseBoolean(child.getAttribute("synchronousWrites"))));
          break;
        case "pinning":
          c.pinning(new PinningConfiguration().store(child.getAttribute("store")));
          break;
        case "searchable":
          c.searchable(searchable(child));
          break;
        case "terracotta":
          c.terracotta(terracotta(child));
          break;
        case "sizeOfPolicy":
          c.sizeOfPolicy(sizeOfPolicy(child));
          break;
        // Unknown children of a cache element are likewise ignored in this stub, whereas the cache
        // core refuses them.
        default:
          break;
      }
    }
    return c;
  }

  private static Searchable searchable(Element e) {
    Searchable s = new Searchable().allowDynamicIndexing(Boolean.parseBoolean(e.getAttribute("allowDynamicIndexing")));
    for (Element child : children(e)) {
      if ("searchAttribute".equals(child.getTagName())) {
        s.addSearchAttribute(new SearchAttribute().name(attr(child, "name")).className(attr(child, "class"))
            .expression(attr(child, "expression")).type(attr(child, "type")));
      }
    }
    return s;
  }

  private static TerracottaConfiguration terracotta(Element e) {
    TerracottaConfiguration t = new TerracottaConfiguration();
    if (e.hasAttribute("clustered")) {
      t.clustered(Boolean.parseBoolean(e.getAttribute("clustered")));
    }
    for (Element child : children(e)) {
      if ("nonstop".equals(child.getTagName())) {
        NonstopConfiguration n = new NonstopConfiguration();
        if (child.hasAttribute("timeoutMillis")) {
          n.timeoutMillis(Long.parseLong(child.getAttribute("timeoutMillis")));
        }
        if (child.hasAttribute("searchTimeoutMillis")) {
          n.searchTimeoutMillis(Long.parseLong(child.getAttribute("searchTimeoutMillis")));
        }
        t.nonstop(n);
      }
    }
    return t;
  }

  private static SizeOfPolicyConfiguration sizeOfPolicy(Element e) {
    SizeOfPolicyConfiguration s = new SizeOfPolicyConfiguration();
    if (e.hasAttribute("maxDepth")) {
      s.maxDepth(Integer.parseInt(e.getAttribute("maxDepth")));
    }
    if (e.hasAttribute("maxDepthExceededBehavior")) {
      s.maxDepthExceededBehavior(e.getAttribute("maxDepthExceededBehavior"));
    }
    return s;
  }

  /**
   * A path may start with java.io.tmpdir, user.home or user.dir, which stand for those folders.
   */
  private static String expandPath(String path) {
    for (String token : new String[] {"java.io.tmpdir", "user.home", "user.dir"}) {
      if (path.startsWith(token)) {
        return System.getProperty(token) + path.substring(token.length());
      }
    }
    return path;
  }

  private static String attr(Element e, String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  private static Iterable<Element> children(Element e) {
    java.util.List<Element> list = new java.util.ArrayList<Element>();
    NodeList nodes = e.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
        list.add((Element) nodes.item(i));
      }
    }
    return list;
  }

  private static Element parse(InputStream in) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(in).getDocumentElement();
    } catch (Exception e) {
      throw new CacheException("Error configuring from input stream. Initial cause was " + e.getMessage(), e);
    }
  }
}
