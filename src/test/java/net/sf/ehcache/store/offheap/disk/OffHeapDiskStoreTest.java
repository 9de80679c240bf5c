/*
 * Tests disk stores built by OffHeapDiskStoreFactory. A plain store writes through a data file
 * named after the cache in the disk store folder, and an entry bound makes it evict. An expiry
 * scan has to cope with removals made while it runs. A persistent variant reloads its contents
 * after dispose unless its index is stale, corrupt or already used by an earlier open. Each test
 * gets a fresh temporary folder, with a manager whose disk store points there, and the @After
 * method shuts that manager down.
 */
package net.sf.ehcache.store.offheap.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OffHeapDiskStoreTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private CacheManager manager;
  private Cache cache;

  @Before
  public void createManager() {
    // The disk store path is the temporary folder, so the tests can find "disk.data" and
    // "disk.index" there by the cache's name.
    manager = new CacheManager(new Configuration().diskStore(folder.getRoot().getPath()).cache(new CacheConfiguration("disk", 0)));
    cache = manager.getCache("disk");
  }

  @After
  public void shutdown() {
    manager.shutdown();
  }

  @Test
  public void storesThroughTheDataFile() throws Exception {
    OffHeapDiskStore store = OffHeapDiskStoreFactory.create(cache, new UnboundedPool(), null);
    for (int i = 0; i < 100; i++) {
      store.put(new Element(i, "value " + i));
    }
    // The store is flushed before the file length is read, so the written bytes are counted.
    store.flush();
    File data = new File(folder.getRoot(), "disk.data");
    // The 100 values include "value 99", which is 8 characters long, so the file must exceed 800
    // bytes.
    assertTrue(data.length() > 100 * "value 99".length());
    assertEquals("value 42", store.get(42).getObjectValue());
    assertEquals("value 42", store.remove(42).getObjectValue());
    assertNull(store.get(42));
    // One of the 100 keys has been removed, which leaves 99 on disk.
    assertEquals(99, store.getOnDiskSize());
    store.dispose();
    // Disposing the non-persistent store deletes its data file.
    assertFalse(data.exists());
  }

  @Test
  public void entryBoundEvicts() {
    // The bound is set before the factory call, so the store is built with it.
    cache.getCacheConfiguration().maxEntriesLocalDisk(50);
    OffHeapDiskStore store = OffHeapDiskStoreFactory.create(cache, new UnboundedPool(), null);
    for (int i = 0; i < 200; i++) {
      store.put(new Element(i, "v"));
    }
    // Putting 200 entries against a bound of 50 leaves exactly 50.
    assertEquals(50, store.getSize());
    store.dispose();
  }

  @Test
  public void expiryScanSkipsEntriesRemovedMeanwhile() throws Exception {
    OffHeapDiskStore store = OffHeapDiskStoreFactory.create(cache, new UnboundedPool(), null);
    for (int i = 0; i < 2000; i++) {
      store.put(new Element(i, "v"));
    }
    // This thread removes keys from the top down while expireElements scans the same entries on
    // the test thread.
    Thread remover = new Thread(() -> {
      for (int i = 1999; i >= 0; i--) {
        store.remove(i);
      }
    });
    remover.start();
    store.expireElements();
    // The join makes sure that all 2000 removals have finished before the size is checked.
    remover.join();
    // A size of 0 shows that the scan ended without error and put nothing back.
    assertEquals(0, store.getSize());
    store.dispose();
  }

  @Test
  public void persistentStoreKeepsDataAcrossDispose() {
    OffHeapPersistentDiskStore store = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    for (int i = 0; i < 3000; i++) {
      store.put(new Element(i, "value " + i));
    }
    store.remove(7);
    store.dispose();

    store = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    // The store was filled with 3000 entries and key 7 was removed before dispose, so 2999 are
    // reloaded.
    assertEquals(2999, store.getSize());
    assertEquals("value 2999", store.get(2999).getObjectValue());
    assertNull(store.get(7));
    // This entry is added to a recovered store; the third open must see it too, which brings the
    // count back to 3000.
    store.put(new Element("more", "data"));
    store.dispose();

    store = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    assertEquals(3000, store.getSize());
    assertEquals("data", store.get("more").getObjectValue());
    store.dispose();
  }

  @Test
  public void staleOrCorruptIndexGivesAnEmptyStore() throws Exception {
    OffHeapPersistentDiskStore store = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    store.put(new Element("k", "v"));
    store.dispose();
    File data = new File(folder.getRoot(), "disk.data");
    // Moving the data file's modified time 10 seconds later makes the index look stale, and the
    // next open starts empty.
    data.setLastModified(data.lastModified() + 10000);
    store = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    assertEquals(0, store.getSize());
    store.put(new Element("k", "v"));
    store.dispose();

    // The index file is overwritten with three bytes, which makes it unreadable, and again the
    // store opens empty.
    FileOutputStream index = new FileOutputStream(new File(folder.getRoot(), "disk.index"));
    index.write(new byte[] {1, 2, 3});
    index.close();
    store = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    assertEquals(0, store.getSize());
    store.dispose();
  }

  @Test
  public void storeLeftUnclosedIsNotRecovered() {
    OffHeapPersistentDiskStore store = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    store.put(new Element("k", "v"));
    store.dispose();
    // This second open recovers the one entry saved by the dispose above.
    OffHeapPersistentDiskStore recovered = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    assertEquals(1, recovered.getSize());
    // Recovery uses up the index file, so once it is gone a store that is never disposed leaves
    // nothing for the next open.
    assertFalse(new File(folder.getRoot(), "disk.index").exists());
    assertEquals(0, OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null).getSize());
  }
}
