/* Stand-in for the cache core's DiskStorePathManager: the folder of a manager's disk files, claimed for one manager at a time. */
package net.sf.ehcache;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves files in the manager's disk folder. A folder already claimed by another manager in this
 * JVM is replaced by an auto-created subfolder. Without a path the default temp folder is used.
 */
public class DiskStorePathManager {

  /**
   * Claims are tracked only within this JVM. Ehcache's DiskStorePathManager also locks a file in
   * the folder, so it sees other processes' claims too.
   */
  private static final Set<File> CLAIMED = ConcurrentHashMap.newKeySet();
  private static final String AUTO_PREFIX = "auto_created_";

  private final File path;
  private final boolean defaultPath;
  private final boolean autoCreated;
  private volatile boolean claimed;

  public DiskStorePathManager() {
    this(System.getProperty("java.io.tmpdir"), true);
  }

  public DiskStorePathManager(String path) {
    this(path, false);
  }

  private DiskStorePathManager(String path, boolean defaultPath) {
    this.defaultPath = defaultPath;
    File wanted = new File(path).getAbsoluteFile();
    if (CLAIMED.add(wanted)) {
      this.path = wanted;
      this.autoCreated = false;
    } else {
      File auto;
      int i = 0;
      do {
        auto = new File(wanted, AUTO_PREFIX + System.nanoTime() + "_" + i++);
      } while (!CLAIMED.add(auto));
      this.path = auto;
      this.autoCreated = true;
    }
    this.claimed = true;
  }

  /**
   * A file in the folder, which is created if needed.
   */
  public File getFile(String name) {
    ensureFolder();
    return new File(path, name);
  }

  /**
   * A cache's file: its name made safe for the file system, plus the suffix.
   */
  public File getFile(String cacheName, String suffix) {
    return getFile(safeName(cacheName) + suffix);
  }

  /**
   * True when the named file or folder already exists in the disk folder.
   */
  public boolean resolveAndLockIfExists(String file) {
    // This only checks that the file exists; Ehcache's version also takes the folder's lock when
    // it does.
    return new File(path, file).exists();
  }

  public boolean isAutoCreated() {
    return autoCreated;
  }

  public boolean isDefault() {
    return defaultPath;
  }

  /**
   * Frees the folder for another manager.
   */
  public void releaseLock() {
    if (claimed) {
      claimed = false;
      CLAIMED.remove(path);
    }
  }

  private void ensureFolder() {
    if (!path.isDirectory() && !path.mkdirs() && !path.isDirectory()) {
      throw new CacheException("Could not create disk store folder " + path);
    }
  }

  private static String safeName(String name) {
    StringBuilder sb = new StringBuilder(name.length());
    for (char c : name.toCharArray()) {
      sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
    }
    return sb.toString();
  }
}
