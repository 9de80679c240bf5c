package org.quarorio.modules.hibernate_3_2_5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tc.module.InstrumentationConfig;

import org.hibernate.collection.MapBagQueries;
import org.junit.Before;
import org.junit.Test;
import org.quarorio.modules.asm.MethodStrategy;
import org.quarorio.modules.hibernate.v33.HibernateV33TerracottaConfiguratorTest;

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
  private static final String MAP_BAG = "org.hibernate.collection.PersistentMapBag";

  private final List<String> calls = new ArrayList<>();
  private RuntimeException failure;
  private Object collection;
  private MapBagQueries queries;

  @Before
  public void load() throws Exception {
    InstrumentationConfig config = HibernateV33TerracottaConfiguratorTest.startConfigurator();
    config.addClassAdapter(MAP_BAG, cv -> new PersistentCollectionAdapterBase(cv) {
      @Override
      protected MethodStrategy getMethodStrategy(final int access, final String name, final String desc) {
        switch (name) {
          case "contains": return new ContainsMethodStrategy("bag", "java/util/Collection", "Ljava/util/Collection;");
          case "containsKey": return new ContainsKeyMethodStrategy("map", "java/util/Map", "Ljava/util/Map;");
          case "containsValue": return new ContainsValueMethodStrategy("map", "java/util/Map", "Ljava/util/Map;");
          case "size": return new SizeMethodStrategy("map", "java/util/Map", "Ljava/util/Map;");
          case "isEmpty": return new IsEmptyMethodStrategy("map", "java/util/Map", "Ljava/util/Map;");
          case "get": return READTHENLOCK_STRATEGY;
          default: return null;
        }
      }
    });
    Class<?> type = HibernateV33TerracottaConfiguratorTest.instrumentingLoader(config, APC, MAP_BAG).loadClass(MAP_BAG);
    Map<Object, Object> map = new HashMap<>();
    map.put("k", "v");
    Collection<Object> bag = new ArrayList<>(List.of("e"));
    collection = type.getConstructor(Map.class, Collection.class).newInstance(probe(Map.class, map), probe(Collection.class, bag));
    queries = (MapBagQueries) collection;
    set("onRead", (Runnable) () -> calls.add("read" + lockState()));
  }

  /** Records each call on the wrapped collection with the lock state it met, then answers or fails. */
  private <T> T probe(final Class<T> type, final T target) {
    return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      calls.add(m.getName() + lockState());
      if (failure != null) {
        throw failure;
      }
      return m.invoke(target, a);
    }));
  }

  /** " locked" while this thread holds the collection's read lock: the write lock is then out of reach. */
  private String lockState() {
    try {
      Lock write = (Lock) collection.getClass().getField("__tc_writeLock").get(collection);
      if (write.tryLock()) {
        write.unlock();
        return " unlocked";
      }
      return " locked";
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private void set(final String field, final Object value) throws Exception {
    collection.getClass().getField(field).set(collection, value);
  }

  @Test
  public void cachedAnswersSkipTheCollectionAndTheLock() throws Exception {
    set("elementExists", Boolean.TRUE);
    set("indexExists", Boolean.FALSE);
    set("cachedSize", 0);
    assertTrue(queries.contains("absent"));
    assertTrue(queries.containsValue("absent"));
    assertFalse(queries.containsKey("k"));
    assertEquals(0, queries.size());
    assertTrue(queries.isEmpty());
    set("cachedSize", 3);
    assertEquals(3, queries.size());
    assertFalse(queries.isEmpty());
    assertEquals(List.of(), calls);
  }

  @Test
  public void withoutCachedAnswersTheCollectionIsAskedUnderTheReadLock() {
    assertTrue(queries.contains("e"));
    assertFalse(queries.contains("k"));
    assertTrue(queries.containsKey("k"));
    assertTrue(queries.containsValue("v"));
    assertEquals(1, queries.size());
    assertFalse(queries.isEmpty());
    // the new bodies replace the old ones, which called read() first
    assertEquals(List.of("contains locked", "contains locked", "containsKey locked", "containsValue locked", "size locked",
        "isEmpty locked"), calls);
    assertEquals(" unlocked", lockState());
  }

  @Test
  public void readThenLockCallsReadOutsideTheLockAndTheOriginalCodeInside() {
    assertEquals("v", queries.get("k"));
    assertEquals(List.of("read unlocked", "get locked"), calls);
    assertEquals(" unlocked", lockState());
  }

  @Test
  public void theReadLockIsReleasedWhenTheCollectionThrows() {
    failure = new IllegalStateException("collection failed");
    List<Callable<?>> rewritten = List.of(() -> queries.contains("e"), () -> queries.containsKey("k"),
        () -> queries.containsValue("v"), () -> queries.size(), () -> queries.isEmpty(), () -> queries.get("k"));
    for (Callable<?> call : rewritten) {
      try {
        call.call();
        fail();
      } catch (Exception e) {
        assertSame(failure, e);
      }
      assertEquals(" unlocked", lockState());
    }
    assertEquals(7, calls.size());
    assertTrue(calls.stream().allMatch(c -> c.startsWith("read") || c.endsWith(" locked")));
  }

}
