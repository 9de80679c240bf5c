/* Stand-in for the clustering host's instrumentation configuration: class adapters registered by class name and run over class bytes. */
package com.tc.module;

import com.tc.asm.ClassVisitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * The host's configuration that modules add class adapters to; the host runs them over a class's
 * bytes as it loads the class.
 */
public class InstrumentationConfig {

  private final Map<String, UnaryOperator<ClassVisitor>> adapters = new ConcurrentHashMap<>();

  /**
   * Registers an adapter for the class with this dotted name. The factory wraps the next visitor
   * in the adapter; adapters registered later for the same class run first.
   */
  public void addClassAdapter(final String className, final UnaryOperator<ClassVisitor> factory) {
    adapters.merge(className, factory, (earlier, later) -> next -> later.apply(earlier.apply(next)));
  }

  /**
   * Runs the adapters registered for this class over its bytes; bytes of other classes come back
   * unchanged. Stack map frames and maxima are computed again for the result.
   */
  public byte[] instrument(final String className, final byte[] classBytes) {
    UnaryOperator<ClassVisitor> factory = adapters.get(className);
    if (factory == null) {
      return classBytes;
    }
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
    new ClassReader(classBytes).accept(factory.apply(new ClassVisitor(writer)), 0);
    return writer.toByteArray();
  }

}
