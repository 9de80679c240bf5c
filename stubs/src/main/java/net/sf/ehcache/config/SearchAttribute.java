/* Stand-in for the cache core's SearchAttribute: a named search attribute, read by an extractor class, an expression or by bean name. */
package net.sf.ehcache.config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.search.attribute.AttributeExtractor;

/**
 * A search attribute. Its extractor is the named class when set; else the expression, which starts
 * with key, value or element and goes on with fields or no-argument methods ("value.getAge()");
 * else a getter, is-getter or field of the attribute's name on the key, then on the value.
 */
public class SearchAttribute {

  private String name;
  private String className;
  private String expression;
  private String type;

  public SearchAttribute name(String name) {
    this.name = name;
    return this;
  }

  public SearchAttribute className(String className) {
    this.className = className;
    return this;
  }

  public SearchAttribute expression(String expression) {
    this.expression = expression;
    return this;
  }

  public SearchAttribute type(String type) {
    this.type = type;
    return this;
  }

  public String getName() {
    return name;
  }

  public String getClassName() {
    return className;
  }

  public String getExpression() {
    return expression;
  }

  public String getTypeName() {
    return type;
  }

  public AttributeExtractor constructExtractor() {
    return constructExtractor(Thread.currentThread().getContextClassLoader());
  }

  public AttributeExtractor constructExtractor(ClassLoader loader) {
    if (className != null) {
      try {
        return (AttributeExtractor) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new CacheException("Cannot create attribute extractor " + className, e);
      }
    }
    return extractor(expression);
  }

  /**
   * Made in a static context so that the extractor holds only the expression and can be
   * serialized.
   */
  private static AttributeExtractor extractor(final String expr) {
    return new AttributeExtractor() {
      @Override
      public Object attributeFor(Element element, String attributeName) {
        return expr == null ? bean(element, attributeName) : evaluate(element, expr);
      }
    };
  }

  /**
   * This stub prefers the key when both key and value have the property, and gives null when
   * neither has it; the library's bean extractor throws in both cases.
   */
  private static Object bean(Element element, String attributeName) {
    Object fromKey = property(element.getObjectKey(), attributeName);
    return fromKey != null ? fromKey : property(element.getObjectValue(), attributeName);
  }

  private static Object evaluate(Element element, String expr) {
    String[] parts = expr.split("\\.");
    Object current;
    if ("key".equals(parts[0])) {
      current = element.getObjectKey();
    } else if ("value".equals(parts[0])) {
      current = element.getObjectValue();
    } else if ("element".equals(parts[0])) {
      current = element;
    } else {
      throw new CacheException("Expression must start with key, value or element: " + expr);
    }
    for (int i = 1; i < parts.length && current != null; i++) {
      current = member(current, parts[i]);
    }
    return current;
  }

  private static Object member(Object target, String part) {
    try {
      if (part.endsWith("()")) {
        Method m = target.getClass().getMethod(part.substring(0, part.length() - 2));
        m.setAccessible(true);
        return m.invoke(target);
      }
      Field f = findField(target.getClass(), part);
      if (f == null) {
        throw new CacheException("No field " + part + " on " + target.getClass().getName());
      }
      f.setAccessible(true);
      return f.get(target);
    } catch (CacheException e) {
      throw e;
    } catch (Exception e) {
      throw new CacheException("Cannot read " + part + " from " + target.getClass().getName(), e);
    }
  }

  private static Object property(Object target, String name) {
    if (target == null) {
      return null;
    }
    String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (String getter : new String[] {"get" + cap, "is" + cap}) {
      try {
        Method m = target.getClass().getMethod(getter);
        m.setAccessible(true);
        return m.invoke(target);
      } catch (NoSuchMethodException e) {
        // try the next form
      } catch (Exception e) {
        throw new CacheException("Cannot read " + name + " from " + target.getClass().getName(), e);
      }
    }
    Field f = findField(target.getClass(), name);
    if (f == null) {
      return null;
    }
    try {
      f.setAccessible(true);
      return f.get(target);
    } catch (IllegalAccessException e) {
      throw new CacheException("Cannot read " + name + " from " + target.getClass().getName(), e);
    }
  }

  private static Field findField(Class<?> c, String name) {
    for (; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }
}
