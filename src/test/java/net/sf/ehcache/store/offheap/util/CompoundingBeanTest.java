/*
 * Tests CompoundingBean, a dynamic MBean that fronts a map of named beans and addresses their
 * members as "beanName:member". Two Counter instances, under "hits" and "misses", are read,
 * written and invoked through a single bean. A name without a colon, or one naming no registered
 * bean, makes a single call throw. The same names in a bulk call are skipped.
 */
package net.sf.ehcache.store.offheap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.ReflectionException;

import org.junit.Test;

public class CompoundingBeanTest {

  /**
   * The getCount/setCount pair makes "Count" a read-write attribute in standard-MBean terms, and
   * reset is an operation.
   */
  public interface CounterMBean {
    int getCount();

    void setCount(int count);

    void reset();
  }

  public static class Counter implements CounterMBean {
    private int count;

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }

    public void reset() {
      count = 0;
    }
  }

  @Test
  public void twoBeansAreReadAndWrittenThroughOne() throws Exception {
    Counter hits = new Counter();
    Counter misses = new Counter();
    Map<String, Object> beans = new HashMap<String, Object>();
    beans.put("hits", hits);
    beans.put("misses", misses);
    CompoundingBean bean = new CompoundingBean(beans);

    bean.setAttribute(new Attribute("hits:Count", 3));
    AttributeList set = bean.setAttributes(new AttributeList(java.util.Arrays.asList(
        new Attribute("misses:Count", 5), new Attribute("nocolon", 1), new Attribute("misses:Missing", 1))));
    // Of the three attributes, only "misses:Count" is applied: "nocolon" has no separator and
    // "misses:Missing" names no attribute.
    assertEquals(1, set.size());
    assertEquals(3, hits.getCount());
    assertEquals(5, bean.getAttribute("misses:Count"));

    AttributeList read = bean.getAttributes(new String[] {"hits:Count", "malformed", "misses:Count"});
    // "malformed" is dropped and the two valid names keep their requested order.
    assertEquals(2, read.size());
    assertEquals("misses:Count", ((Attribute) read.get(1)).getName());

    bean.invoke("hits:reset", new Object[0], new String[0]);
    assertEquals(0, hits.getCount());

    int published = 0;
    for (MBeanAttributeInfo info : bean.getMBeanInfo().getAttributes()) {
      assertTrue(info.getName().equals("hits:Count") || info.getName().equals("misses:Count"));
      published++;
    }
    // Only the Count attributes are published, one for each bean; reset is not listed as an
    // attribute.
    assertEquals(2, published);
  }

  @Test
  public void malformedNamesAreRefused() throws Exception {
    CompoundingBean bean = new CompoundingBean(new HashMap<String, Object>(Map.of("a", new Counter())));
    try {
      bean.getAttribute("Count");
      fail();
    } catch (AttributeNotFoundException e) {
      // A name with no colon is refused with this exact message.
      assertEquals("Invalid compound attribute name", e.getMessage());
    }
    try {
      bean.invoke("reset", new Object[0], new String[0]);
      fail();
    } catch (ReflectionException e) {
      // invoke reports a bad name as a ReflectionException that wraps the not-found exception.
      assertTrue(e.getCause() instanceof AttributeNotFoundException);
    }
  }

  @Test
  public void namesOfUnregisteredBeansAreRefused() throws Exception {
    CompoundingBean bean = new CompoundingBean(new HashMap<String, Object>(Map.of("a", new Counter())));
    try {
      bean.getAttribute("b:Count");
      fail();
    } catch (AttributeNotFoundException e) {
      // no bean under "b"
    }
    try {
      bean.setAttribute(new Attribute("b:Count", 1));
      fail();
    } catch (AttributeNotFoundException e) {
      // no bean under "b"
    }
    try {
      bean.invoke("b:reset", new Object[0], new String[0]);
      fail();
    } catch (ReflectionException e) {
      assertTrue(e.getCause() instanceof AttributeNotFoundException);
    }
    // In the bulk calls "b:Count" is skipped without an exception, while "a:Count" is read and
    // set.
    assertEquals(1, bean.getAttributes(new String[] {"a:Count", "b:Count"}).size());
    assertEquals(1, bean.setAttributes(new AttributeList(java.util.Arrays.asList(
        new Attribute("b:Count", 1), new Attribute("a:Count", 2)))).size());
  }
}
