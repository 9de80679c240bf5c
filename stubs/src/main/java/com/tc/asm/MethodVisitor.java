/* Stand-in for the clustering host's repackaged ASM MethodVisitor: a thin type over org.objectweb.asm.MethodVisitor. */
package com.tc.asm;

/**
 * Visits a method and passes each event on to the next visitor.
 */
public class MethodVisitor extends org.objectweb.asm.MethodVisitor {

  public MethodVisitor(final org.objectweb.asm.MethodVisitor mv) {
    super(Opcodes.ASM9, mv);
  }

}
