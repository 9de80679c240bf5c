package org.quarorio.modules.asm;

import com.tc.asm.ClassVisitor;
import com.tc.asm.MethodVisitor;
import com.tc.asm.Opcodes;

/**
 * Base for class adapters that make chosen methods of a class run under its read/write lock pair.
 * Each method for which {@link #getMethodStrategy} names a strategy is handed to that strategy;
 * every other part of the class passes through unchanged.
 */
public abstract class LockingClassAdapter extends ClassVisitor implements Opcodes {

  /**
   * Kept so strategies can write methods straight to the following visitor, bypassing this
   * adapter.
   */
  private final ClassVisitor next;
  private String ownerType;
  private String outerType;
  private String outerDesc;

  public LockingClassAdapter(final ClassVisitor cv) {
    super(cv);
    this.next = cv;
  }

  /**
   * The strategy that rewrites this method, or null to keep it as it is.
   */
  protected abstract MethodStrategy getMethodStrategy(int access, String name, String desc);

  @Override
  public void visit(final int version, final int access, final String name, final String signature, final String superName,
                    final String[] interfaces) {
    // ASM calls visit before visitInnerClass and visitMethod, so ownerType is set before either
    // needs it.
    ownerType = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public void visitInnerClass(final String name, final String outerName, final String innerName, final int access) {
    // the entry for the adapted class itself names its enclosing class when it is an inner member class
    if (name.equals(ownerType) && outerName != null && (access & ACC_STATIC) == 0) {
      // outerType stays null for top-level and static nested classes.
      outerType = outerName;
      outerDesc = "L" + outerName + ";";
    }
    super.visitInnerClass(name, outerName, innerName, access);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
                                   final String[] exceptions) {
    MethodStrategy strategy = getMethodStrategy(access, name, desc);
    if (strategy == null) {
      // With no strategy, the method passes through unchanged.
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
    // The strategy writes the instrumented method to next. Whatever it returns receives the
    // method's original code.
    return strategy.visitMethod(next, ownerType, outerType, outerDesc, access, name, desc, signature, exceptions);
  }

}
