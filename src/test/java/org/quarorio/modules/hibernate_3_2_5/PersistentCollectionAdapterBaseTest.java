/*
 * Checks the bytecode rewriting that PersistentCollectionAdapterBase subclasses apply to
 * Hibernate's PersistentMap and PersistentBag. Both classes are loaded through an instrumenting
 * class loader and built over recording proxies. The session proxy answers the lazy-loading
 * questions Hibernate asks, and the probe proxies wrap the real backing collections. The probe
 * appends each call on a backing collection, and the session proxy each initialization, to the
 * shared calls list, together with whether this thread then held a collection's read lock. Each
 * test puts the collections in a state (uninitialized, initialized or failing) and compares the
 * recorded sequence.
 */
package org.quarorio.modules.hibernate_3_2_5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tc.asm.ClassVisitor;
import com.tc.module.InstrumentationConfig;

import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.CollectionEntry;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.collection.CollectionPersister;
import org.junit.Before;
import org.junit.Test;
import org.quarorio.modules.asm.MethodStrategy;
import org.quarorio.modules.hibernate.v33.HibernateV33TerracottaConfiguratorTest;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;

public class PersistentCollectionAdapterBaseTest {

  private static final String APC = PersistentCollectionAdapterBase.APC_TYPE_DOTS;
  private static final String MAP = "org.hibernate.collection.PersistentMap";
  private static final String BAG = "org.hibernate.collection.PersistentBag";

  /**
   * One entry per recorded call: the method name, or "read" for an initialization, followed by "
   * locked" or " unlocked". JUnit 4 makes a fresh test instance per test method, so the list
   * starts empty in each test.
   */
  private final List<String> calls = new ArrayList<>();
  /**
   * When set, every probed call is still recorded, then fails with this exact exception instead of
   * reaching the backing collection.
   */
  private RuntimeException failure;
  private Map<Object, Object> map;
  private List<Object> bag;

  @Before
  public void load() throws Exception {
    InstrumentationConfig config = HibernateV33TerracottaConfiguratorTest.startConfigurator();
    // "map" and "bag" with these types match the fields in which Hibernate's PersistentMap and
    // PersistentBag hold their wrapped collection; adapter hands them to every strategy it builds.
    config.addClassAdapter(MAP, cv -> adapter(cv, "map", "java/util/Map"));
    config.addClassAdapter(BAG, cv -> adapter(cv, "bag", "java/util/List"));
    ClassLoader loader = HibernateV33TerracottaConfiguratorTest.instrumentingLoader(config, APC, MAP, BAG);
    Object session = hibernate(SessionImplementor.class);
    // Both classes come from the instrumenting loader, not the test's own loader, so the rewritten
    // bytecode is what runs. Hibernate's constructors that take a collection treat it as already
    // loaded, which is why the tests that need a lazy collection call uninitialize.
    map = (Map<Object, Object>) loader.loadClass(MAP).getConstructor(SessionImplementor.class, Map.class)
        .newInstance(session, probe(Map.class, new HashMap<>(Map.of("k", "v"))));
    bag = (List<Object>) loader.loadClass(BAG).getConstructor(SessionImplementor.class, Collection.class)
        .newInstance(session, probe(List.class, new ArrayList<>(List.of("e"))));
  }

  private static ClassVisitor adapter(final ClassVisitor cv, final String field, final String type) {
    // For "java/util/Map" this gives the field descriptor "Ljava/util/Map;".
    final String fieldDesc = "L" + type + ";";
    return new PersistentCollectionAdapterBase(cv) {
      @Override
      protected MethodStrategy getMethodStrategy(final int access, final String name, final String desc) {
        switch (name) {
          case "contains": return new ContainsMethodStrategy(field, type, fieldDesc);
          case "containsKey": return new ContainsKeyMethodStrategy(field, type, fieldDesc);
          case "containsValue": return new ContainsValueMethodStrategy(field, type, fieldDesc);
          case "size": return new SizeMethodStrategy(field, type, fieldDesc);
          case "isEmpty": return new IsEmptyMethodStrategy(field, type, fieldDesc);
          // Only get uses the shared read-then-lock strategy;
          // readThenLockCallsReadOutsideTheLockAndTheOriginalCodeInside checks its order.
          case "get": return READTHENLOCK_STRATEGY;
          // Every other method name gets null instead of a strategy.
          default: return null;
        }
      }
    };
  }

  /**
   * The session, its persistence context and the persister of an extra-lazy collection, as an
   * uninitialized collection asks them: the persister finds every element and no index, and
   * initializing the collection is recorded with the lock state it met.
   */
  private Object hibernate(final Class<?> type) {
    // The proxy recurses for the persistence context and for the persister inside the
    // CollectionEntry; any method not listed returns null.
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      switch (m.getName()) {
        case "getPersistenceContext": return hibernate(PersistenceContext.class);
        case "getCollectionEntry": return new CollectionEntry((CollectionPersister) hibernate(CollectionPersister.class), "key");
        // Element existence always answers true and index existence false. So while a collection
        // is uninitialized, contains and containsValue report true and containsKey reports false,
        // even for "absent".
        case "isOpen": case "isConnected": case "containsCollection": case "isExtraLazy": case "elementExists": return true;
        case "indexExists": return false;
        case "initializeCollection":
          // The lock state is recorded before endRead, which lets Hibernate mark the collection
          // initialized so the rest of the call reads the wrapped collection.
          calls.add("read" + lockState());
          return ((PersistentCollection) a[0]).endRead();
        default: return null;
      }
    });
  }

  /** Records each call on the wrapped collection with the lock state it met, then answers or fails. */
  private <T> T probe(final Class<T> type, final T target) {
    return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      // Recorded before the failure check, so a failing call still counts in
      // theReadLockIsReleasedWhenTheCollectionThrows.
      calls.add(m.getName() + lockState());
      if (failure != null) {
        throw failure;
      }
      return m.invoke(target, a);
    }));
  }

  /** " locked" while this thread holds a collection's read lock: its write lock is then out of reach. */
  private String lockState() throws ReflectiveOperationException {
    for (Object collection : new Object[] {map, bag}) {
      // Read reflectively because the field exists only in the rewritten class; getField finds it
      // only if it is public.
      Lock write = (Lock) collection.getClass().getField("__tc_writeLock").get(collection);
      if (!write.tryLock()) {
        return " locked";
      }
      // A successful tryLock is undone at once, so checking leaves no lock behind.
      write.unlock();
    }
    return " unlocked";
  }

  /** Leaves the collection uninitialized, as Hibernate holds a lazy one, with this cached size. */
  private static void uninitialize(final Object collection, final int cachedSize) throws Exception {
    // The initialized and cachedSize fields are private to the direct superclass of PersistentMap
    // and PersistentBag, hence the superclass lookup and setAccessible.
    Class<?> apc = collection.getClass().getSuperclass();
    Field initialized = apc.getDeclaredField("initialized");
    Field size = apc.getDeclaredField("cachedSize");
    initialized.setAccessible(true);
    size.setAccessible(true);
    initialized.setBoolean(collection, false);
    size.setInt(collection, cachedSize);
  }

  @Test
  public void cachedAnswersSkipTheCollectionAndTheLock() throws Exception {
    // The map gets cached size 0 and the bag 3, and the size and isEmpty answers come from these
    // numbers. The empty calls list shows that neither a backing collection nor
    // initializeCollection was reached.
    uninitialize(map, 0);
    uninitialize(bag, 3);
    assertTrue(bag.contains("absent"));
    assertTrue(map.containsValue("absent"));
    assertFalse(map.containsKey("k"));
    assertEquals(0, map.size());
    assertTrue(map.isEmpty());
    assertEquals(3, bag.size());
    assertFalse(bag.isEmpty());
    assertEquals(List.of(), calls);
  }

  @Test
  public void withoutCachedAnswersTheCollectionIsAskedUnderTheReadLock() throws Exception {
    assertTrue(bag.contains("e"));
    // The bag holds only "e", so "k" gives false, yet the call still reaches the backing list
    // under the read lock.
    assertFalse(bag.contains("k"));
    assertTrue(map.containsKey("k"));
    assertTrue(map.containsValue("v"));
    assertEquals(1, map.size());
    assertFalse(map.isEmpty());
    assertEquals(List.of("contains locked", "contains locked", "containsKey locked", "containsValue locked", "size locked",
        "isEmpty locked"), calls);
    // After the last call, no read lock is left held on either collection.
    assertEquals(" unlocked", lockState());
  }

  @Test
  public void readThenLockCallsReadOutsideTheLockAndTheOriginalCodeInside() throws Exception {
    // A cached size of -1 means there is none, so get must initialize the map. The expected order
    // shows initialization ran with no read lock held and the wrapped get ran under it.
    uninitialize(map, -1);
    assertEquals("v", map.get("k"));
    assertEquals(List.of("read unlocked", "get locked"), calls);
    assertEquals(" unlocked", lockState());
  }

  @Test
  public void theReadLockIsReleasedWhenTheCollectionThrows() throws Exception {
    // The collections are initialized here, so each of the six calls reaches the probe, is
    // recorded under the read lock and throws.
    failure = new IllegalStateException("collection failed");
    List<Callable<?>> rewritten = List.of(() -> bag.contains("e"), () -> map.containsKey("k"),
        () -> map.containsValue("v"), () -> map.size(), () -> map.isEmpty(), () -> map.get("k"));
    for (Callable<?> call : rewritten) {
      try {
        call.call();
        fail();
      } catch (Exception e) {
        // assertSame shows the exception reaches the caller unwrapped.
        assertSame(failure, e);
      }
      assertEquals(" unlocked", lockState());
    }
    assertEquals(6, calls.size());
    assertTrue(calls.stream().allMatch(c -> c.endsWith(" locked")));
  }

}
