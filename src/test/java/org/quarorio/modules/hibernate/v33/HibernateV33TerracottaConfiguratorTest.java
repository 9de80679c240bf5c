package org.quarorio.modules.hibernate.v33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tc.module.InstrumentationConfig;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HibernateV33TerracottaConfiguratorTest {

  static final String APC = "org.hibernate.collection.AbstractPersistentCollection";
  static final String MAP = "org.hibernate.collection.PersistentMap";

  /**
   * Starts the configurator as the host does, with a bundle context that offers the host's
   * configuration as a service; returns that configuration.
   */
  public static InstrumentationConfig startConfigurator() throws Exception {
    final InstrumentationConfig config = new InstrumentationConfig();
    final ClassLoader cl = HibernateV33TerracottaConfiguratorTest.class.getClassLoader();
    // Every method on the reference answers null. Only its identity matters to the context below.
    final Object ref = Proxy.newProxyInstance(cl, new Class<?>[] {ServiceReference.class}, (p, m, a) -> null);
    BundleContext context = (BundleContext) Proxy.newProxyInstance(cl, new Class<?>[] {BundleContext.class}, (p, m, a) -> {
      // Only getServiceReference for InstrumentationConfig, and getService for that same
      // reference, answer. Every other call returns null.
      if (m.getName().equals("getServiceReference") && a[0] == InstrumentationConfig.class) {
        return ref;
      }
      return m.getName().equals("getService") && a[0] == ref ? config : null;
    });
    new HibernateV33TerracottaConfigurator().start(context);
    return config;
  }

  /**
   * A class loader that defines the named classes itself from their bytes as the configuration
   * instruments them, and leaves every other class to the test's loader.
   */
  public static ClassLoader instrumentingLoader(final InstrumentationConfig config, final String... names) {
    final List<String> own = Arrays.asList(names);
    return new ClassLoader(HibernateV33TerracottaConfiguratorTest.class.getClassLoader()) {
      @Override
      protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        // Classes that are not named go to the parent, so only the named ones are instrumented.
        if (!own.contains(name)) {
          return super.loadClass(name, resolve);
        }
        // Checking for an already loaded class under the per-name lock keeps a second request from
        // defining the class again, which defineClass refuses.
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          if (c != null) {
            return c;
          }
          try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            byte[] bytes = config.instrument(name, in.readAllBytes());
            return defineClass(name, bytes, 0, bytes.length);
          } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
          }
        }
      }
    };
  }

  @Test
  public void startedByTheHostItGivesTheCollectionBaseOneReadWriteLockPair() throws Exception {
    // APC is defined here too, so PersistentMap extends the instrumented base that carries the
    // lock fields.
    Class<?> type = instrumentingLoader(startConfigurator(), APC, MAP).loadClass(MAP);
    Object collection = type.getConstructor().newInstance();
    Lock read = (Lock) type.getField("__tc_readLock").get(collection);
    Lock write = (Lock) type.getField("__tc_writeLock").get(collection);
    assertEquals(ReentrantReadWriteLock.ReadLock.class, read.getClass());
    assertEquals(ReentrantReadWriteLock.WriteLock.class, write.getClass());

    // one lock: a held read lock keeps the write lock out, and its release lets it in
    read.lock();
    // tryLock fails even on this thread, because a ReentrantReadWriteLock never upgrades a held
    // read lock to a write lock.
    assertFalse(write.tryLock());
    read.unlock();
    assertTrue(write.tryLock());
    write.unlock();
    // each collection has its own pair
    Object other = type.getConstructor().newInstance();
    read.lock();
    Lock otherWrite = (Lock) type.getField("__tc_writeLock").get(other);
    assertTrue(otherWrite.tryLock());
    otherWrite.unlock();
    read.unlock();
  }

}
