/* Stand-in for the cache core's ClassLoaderUtil: loads a class through the thread's context loader, then this one's. */
package net.sf.ehcache.util;

/**
 * Class loading helpers.
 */
public final class ClassLoaderUtil {

  private ClassLoaderUtil() {
  }

  public static ClassLoader getStandardClassLoader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader != null ? loader : ClassLoaderUtil.class.getClassLoader();
  }

  public static Class<?> loadClass(String className) throws ClassNotFoundException {
    try {
      return Class.forName(className, true, getStandardClassLoader());
    } catch (ClassNotFoundException e) {
      return Class.forName(className, true, ClassLoaderUtil.class.getClassLoader());
    }
  }
}
