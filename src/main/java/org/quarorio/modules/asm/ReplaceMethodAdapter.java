package org.quarorio.modules.asm;

import com.tc.asm.MethodVisitor;

/**
 * Method adapter that gives a method a new body. When the method's code starts, visitNewBody()
 * writes the whole new body, ending with visitMaxs and visitEnd; the original code that follows
 * is dropped. Methods without code (abstract, native) are passed on unchanged.
 */
public abstract class ReplaceMethodAdapter extends MethodVisitor {

  public ReplaceMethodAdapter(final MethodVisitor mv) {
    super(mv);
  }

  /**
   * Writes the new body through this adapter's own visit methods.
   */
  public abstract void visitNewBody();

  @Override
  public void visitCode() {
    // The code attribute is opened first, so the new body lands inside it.
    super.visitCode();
    // mv is still set here, so the new body reaches the next visitor.
    visitNewBody();
    // from here on the original code, its maxima and its end go nowhere
    mv = null;
  }

}
