package org.quarorio.modules.asm;

import com.tc.asm.ClassVisitor;
import com.tc.asm.MethodVisitor;

/**
 * Gives one method of an adapted class its instrumented form.
 */
public interface MethodStrategy {

  /**
   * Writes the method to cv in its instrumented form and returns the visitor that receives the
   * method's original code.
   *
   * @param cv the visitor after the class adapter, where the methods are written
   * @param ownerType internal name of the adapted class
   * @param outerType internal name of the enclosing class when the adapted class is an inner
   *          member class, else null
   * @param outerDesc descriptor of outerType, else null
   */
  MethodVisitor visitMethod(ClassVisitor cv, String ownerType, String outerType, String outerDesc, int access, String name, String desc,
                            String signature, String[] exceptions);

}
