package org.quarorio.modules.hibernate_3_2_5;

import com.tc.asm.ClassVisitor;
import com.tc.asm.Label;
import com.tc.asm.MethodVisitor;
import com.tc.asm.Opcodes;
import com.tc.asm.Type;

import org.quarorio.modules.asm.MethodStrategy;

/**
 * Makes a collection method call the owner's read() first and then run its original code under the
 * owner's read lock. read() may initialize the collection, which needs the write lock, so it runs
 * before the read lock is taken: a held read lock cannot be raised to the write lock.
 */
public class CallReadThenLockMethodStrategy implements MethodStrategy, Opcodes {

  /**
   * Prefix of the private method that keeps the original code.
   */
  private static final String WRAPPED_PREFIX = "__tc_wrapped_";

  private static final String READ_LOCK_TYPE = "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock";
  private static final String READ_LOCK_DESC = "L" + READ_LOCK_TYPE + ";";

  /**
   * Writes the method under its own name as: read(); lock; call the original code; unlock, also
   * when the original code throws. The original code goes on into a private method named
   * WRAPPED_PREFIX + name with the same descriptor. Only for instance methods.
   */
  public MethodVisitor visitMethod(final ClassVisitor cv, final String ownerType, final String outerType, final String outerDesc, final int access, final String name, final String desc,
                                   final String signature, final String[] exceptions) {
    final String wrappedName = WRAPPED_PREFIX + name;
    final MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    mv.visitCode();

    final Label lblTryStart = new Label();
    final Label lblTryEnd = new Label();
    final Label lblTryHandler = new Label();
    // The try range covers only the call to the original code; if read() or lock() throws, nothing
    // has been locked, so nothing is unlocked. A null type catches every throwable.
    mv.visitTryCatchBlock(lblTryStart, lblTryEnd, lblTryHandler, null);

    mv.visitVarInsn(ALOAD, 0);
    // read() runs before the lock is taken; see the class comment.
    mv.visitMethodInsn(INVOKEVIRTUAL, ownerType, "read", "()V", false);
    callReadLock(mv, ownerType, "lock");
    mv.visitLabel(lblTryStart);

    // this and the arguments, in their slots, go on to the original code
    mv.visitVarInsn(ALOAD, 0);
    // Slot 0 is this, and long and double arguments take two slots.
    int slot = 1;
    for (Type arg : Type.getArgumentTypes(desc)) {
      mv.visitVarInsn(arg.getOpcode(ILOAD), slot);
      slot += arg.getSize();
    }
    // INVOKESPECIAL because the wrapped method is private to the same class.
    mv.visitMethodInsn(INVOKESPECIAL, ownerType, wrappedName, desc, false);
    final Type returnType = Type.getReturnType(desc);
    // The return value goes in the first slot after the arguments. For (IJ)Ljava/lang/Object; the
    // arguments fill slots 1 to 3, the return value goes in 4, the caught exception in 5, and max
    // locals is 6.
    final int lviReturn = slot;
    if (returnType.getSize() > 0) {
      mv.visitVarInsn(returnType.getOpcode(ISTORE), lviReturn);
    }
    final int lviCaughtException = lviReturn + returnType.getSize();

    mv.visitLabel(lblTryEnd);
    callReadLock(mv, ownerType, "unlock");
    if (returnType.getSize() > 0) {
      mv.visitVarInsn(returnType.getOpcode(ILOAD), lviReturn);
    }
    // For a void method getOpcode(IRETURN) yields RETURN, and nothing was stored or loaded.
    mv.visitInsn(returnType.getOpcode(IRETURN));

    mv.visitLabel(lblTryHandler);
    mv.visitVarInsn(ASTORE, lviCaughtException);
    callReadLock(mv, ownerType, "unlock");
    mv.visitVarInsn(ALOAD, lviCaughtException);
    mv.visitInsn(ATHROW);

    // the stack holds at most this and every argument
    mv.visitMaxs(slot, lviCaughtException + 1);
    mv.visitEnd();

    // Public and protected are dropped and private added, so only the wrapper reaches the original
    // code; every other flag is kept.
    final int wrappedAccess = (access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE;
    // The caller streams the method's original body into this visitor.
    return cv.visitMethod(wrappedAccess, wrappedName, desc, signature, exceptions);
  }

  /**
   * Calls lock() or unlock() on the owner's read lock.
   */
  private static void callReadLock(final MethodVisitor mv, final String ownerType, final String method) {
    mv.visitVarInsn(ALOAD, 0);
    // The field name must match the one the common configurator adds, so the owner class must have
    // gone through that adapter.
    mv.visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", READ_LOCK_DESC);
    mv.visitMethodInsn(INVOKEVIRTUAL, READ_LOCK_TYPE, method, "()V", false);
  }

}
