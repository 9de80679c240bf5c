/* Stand-in for the clustering host's repackaged ASM ClassVisitor: a thin type over org.objectweb.asm.ClassVisitor. */
package com.tc.asm;

/**
 * Visits a class and passes each event on to the next visitor; the method visitors it hands out
 * are of this package's type.
 */
public class ClassVisitor extends org.objectweb.asm.ClassVisitor {

  public ClassVisitor(final org.objectweb.asm.ClassVisitor cv) {
    super(Opcodes.ASM9, cv);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
                                   final String[] exceptions) {
    org.objectweb.asm.MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    return mv == null || mv instanceof MethodVisitor ? (MethodVisitor) mv : new MethodVisitor(mv);
  }

}
