/*
 * Rewrites method bodies in collection classes at the bytecode level using ASM, so that reads of a
 * wrapped collection field go through a read lock held in the instance field __tc_readLock. Each
 * nested strategy gets a MethodVisitor from the class visitor for the method being rewritten,
 * wraps it in a private Adapter, and the Adapter emits a whole new body in visitNewBody. The
 * contains-style bodies first ask a helper on the owner for a cached Boolean and fall back to the
 * locked call only when that answer is null; the size-style bodies do the same using readSize and
 * getCachedSize. Every locked path releases the lock on both normal return and any thrown
 * exception.
 */
package org.quarorio.modules.hibernate_3_2_5;

import com.tc.asm.ClassVisitor;
import com.tc.asm.Label;
import com.tc.asm.MethodVisitor;
import com.tc.asm.Opcodes;

import org.quarorio.modules.asm.LockingClassAdapter;
import org.quarorio.modules.asm.MethodStrategy;
import org.quarorio.modules.asm.ReplaceMethodAdapter;

abstract public class PersistentCollectionAdapterBase extends LockingClassAdapter {

  /**
   * Internal class name with slashes, the form ASM expects for owner and type operands.
   */
  public static final String  APC_TYPE       = "org/hibernate/collection/AbstractPersistentCollection";
  /**
   * The same class name in dotted form, as the Java language and reflection spell it.
   */
  public static final String  APC_TYPE_DOTS  = "org.hibernate.collection.AbstractPersistentCollection";

  /**
   * Field descriptor built from the internal name, giving
   * "Lorg/hibernate/collection/AbstractPersistentCollection;".
   */
  public static final String  APC_DESC = "L" + APC_TYPE + ";";

  /**
   * One instance, created when the class loads and shared by every subclass.
   */
  protected static final MethodStrategy READTHENLOCK_STRATEGY = new CallReadThenLockMethodStrategy();

  /**
   * Passes the downstream class visitor to LockingClassAdapter unchanged.
   */
  public PersistentCollectionAdapterBase(final ClassVisitor cv) {
    super(cv);
  }
  
  /**
   * Replaces a one-argument boolean method with a body that answers from readElementExistence when
   * it can, and otherwise calls contains on the named collection field under the read lock.
   */
  protected static class ContainsMethodStrategy implements MethodStrategy {
    
    /**
     * The name of the field on the owner that holds the collection, the internal name of its type,
     * and that field's descriptor; the type is called with INVOKEINTERFACE, so it has to name an
     * interface.
     */
    private final String collectionField;
    private final String collectionTypeName;
    private final String collectionTypeDesc;

    public ContainsMethodStrategy(final String collectionField, final String collectionTypeName, final String collectionTypeDesc) {
      this.collectionField = collectionField;
      this.collectionTypeName = collectionTypeName;
      this.collectionTypeDesc = collectionTypeDesc;
    }

    /**
     * Opens the method with its original access, name, descriptor, signature and exceptions, then
     * wraps the returned visitor in Adapter, which writes the new body.
     */
    public MethodVisitor visitMethod(final ClassVisitor cv, final String ownerType, final String outerType, final String outerDesc, final int access, final String name, final String desc,
                                     final String signature, final String[] exceptions) {
      MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
      mv = new Adapter(ownerType, mv, access, name, desc);
      return mv;
    }

    /**
     * Method visitor that knows the owner type, so the emitted field reads and calls resolve
     * against the class being rewritten.
     */
    private class Adapter extends ReplaceMethodAdapter implements Opcodes {

      private final String ownerType;

      public Adapter(final String ownerType, final MethodVisitor mv, final int access, final String name, final String desc) {
        super(mv);
        this.ownerType = ownerType;
      }

      /**
       * Emits the full replacement body; the owner must have the __tc_readLock field and a
       * readElementExistence(Object) method returning Boolean, or the JVM fails at run time with a
       * NoSuchFieldError or NoSuchMethodError.
       */
      @Override
      public void visitNewBody() {
        // Slot 0 is this and slot 1 is the method's single argument; slots 2 to 4 are new locals
        // for the cached answer, a caught throwable and the boolean result.
        final int lviObject = 1;
        final int lviExists = 2;
        final int lviCaughtException = 3;
        final int lviReturn = 4;

        final Label lblTryStart = new Label();
        final Label lblTryEnd = new Label();
        final Label lblTryHandler = new Label();
        // A null exception type makes the handler catch every throwable, so it acts like a finally
        // block around the locked call.
        visitTryCatchBlock(lblTryStart, lblTryEnd, lblTryHandler, null);

        visitVarInsn(ALOAD, 0);
        visitVarInsn(ALOAD, lviObject);
        // The fast path: the owner's helper is asked first, and its Boolean result is kept in slot
        // 2.
        visitMethodInsn(INVOKEVIRTUAL, ownerType, "readElementExistence", "(Ljava/lang/Object;)Ljava/lang/Boolean;");
        visitVarInsn(ASTORE, lviExists);
        visitVarInsn(ALOAD, lviExists);
        final Label lblExistsNotNull = new Label();
        // A non-null answer skips the lock entirely; only null falls through to the locked lookup.
        visitJumpInsn(IFNONNULL, lblExistsNotNull);

        // 1st lock
        visitVarInsn(ALOAD, 0);
        // The lock is taken before lblTryStart, so if lock() itself throws, the handler does not
        // run and no unlock is attempted for a lock that was never held.
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "lock", "()V");
        visitLabel(lblTryStart);

        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, collectionField, collectionTypeDesc);
        visitVarInsn(ALOAD, lviObject);
        // Calls contains on the collection field with the argument; the primitive result goes to
        // slot 4, so it can be loaded again after the unlock.
        visitMethodInsn(INVOKEINTERFACE, collectionTypeName, "contains", "(Ljava/lang/Object;)Z");
        visitVarInsn(ISTORE, lviReturn);

        // 1st unlock
        visitLabel(lblTryEnd);
        // lblTryEnd is placed before this unlock, so an exception thrown by unlock() is not caught
        // by the handler, which would otherwise unlock a second time.
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ILOAD, lviReturn);
        visitInsn(IRETURN);

        // 1st catch
        visitLabel(lblTryHandler);
        // The handler keeps the throwable in slot 3, releases the lock, and rethrows the same
        // object unchanged.
        visitVarInsn(ASTORE, lviCaughtException);
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ALOAD, lviCaughtException);
        visitInsn(ATHROW);

        // end of 1st fallback
        visitLabel(lblExistsNotNull);
        // Reached only when the helper returned non-null; it unboxes that Boolean and returns it
        // as the method's result.
        visitVarInsn(ALOAD, lviExists);
        visitMethodInsn(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z");
        visitInsn(IRETURN);

        // At most two values are on the stack at once (the receiver and the argument). The five
        // locals are this, the argument, and slots 2 to 4.
        visitMaxs(2, 5);
        visitEnd();
      }

    }

  }
  
  /**
   * Same shape as ContainsMethodStrategy, but it asks readIndexExistence first and falls back to
   * containsKey on the collection field.
   */
  protected static class ContainsKeyMethodStrategy implements MethodStrategy {

    private final String collectionField;
    private final String collectionTypeName;
    private final String collectionTypeDesc;

    public ContainsKeyMethodStrategy(final String collectionField, final String collectionTypeName, final String collectionTypeDesc) {
      this.collectionField = collectionField;
      this.collectionTypeName = collectionTypeName;
      this.collectionTypeDesc = collectionTypeDesc;
    }

    public MethodVisitor visitMethod(final ClassVisitor cv, final String ownerType, final String outerType, final String outerDesc, final int access, final String name, final String desc,
                                     final String signature, final String[] exceptions) {
      MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
      mv = new Adapter(ownerType, mv, access, name, desc);
      return mv;
    }

    private class Adapter extends ReplaceMethodAdapter implements Opcodes {

      private final String ownerType;

      public Adapter(final String ownerType, final MethodVisitor mv, final int access, final String name, final String desc) {
        super(mv);
        this.ownerType = ownerType;
      }

      @Override
      public void visitNewBody() {
        final int lviObject = 1;
        final int lviExists = 2;
        final int lviCaughtException = 3;
        final int lviReturn = 4;

        final Label lblTryStart = new Label();
        final Label lblTryEnd = new Label();
        final Label lblTryHandler = new Label();
        visitTryCatchBlock(lblTryStart, lblTryEnd, lblTryHandler, null);

        visitVarInsn(ALOAD, 0);
        visitVarInsn(ALOAD, lviObject);
        // The owner must declare readIndexExistence(Object) returning Boolean. A null result means
        // the key's presence is not known without the locked lookup.
        visitMethodInsn(INVOKEVIRTUAL, ownerType, "readIndexExistence", "(Ljava/lang/Object;)Ljava/lang/Boolean;");
        visitVarInsn(ASTORE, lviExists);
        visitVarInsn(ALOAD, lviExists);
        final Label lblExistsNotNull = new Label();
        visitJumpInsn(IFNONNULL, lblExistsNotNull);

        // 1st lock
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "lock", "()V");
        visitLabel(lblTryStart);

        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, collectionField, collectionTypeDesc);
        visitVarInsn(ALOAD, lviObject);
        // containsKey is called through INVOKEINTERFACE, so collectionTypeName must name an
        // interface that declares it.
        visitMethodInsn(INVOKEINTERFACE, collectionTypeName, "containsKey", "(Ljava/lang/Object;)Z");
        visitVarInsn(ISTORE, lviReturn);

        // 1st unlock
        visitLabel(lblTryEnd);
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ILOAD, lviReturn);
        visitInsn(IRETURN);

        // 1st catch
        visitLabel(lblTryHandler);
        visitVarInsn(ASTORE, lviCaughtException);
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ALOAD, lviCaughtException);
        visitInsn(ATHROW);

        // end of 1st fallback
        visitLabel(lblExistsNotNull);
        visitVarInsn(ALOAD, lviExists);
        visitMethodInsn(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z");
        visitInsn(IRETURN);

        // The stack and local sizes match the contains variant: two stack slots, and five locals
        // running from this through the result slot.
        visitMaxs(2, 5);
        visitEnd();
      }

    }

  }
  
  /**
   * Same shape again, asking readElementExistence first and falling back to containsValue on the
   * collection field under the read lock.
   */
  protected static class ContainsValueMethodStrategy implements MethodStrategy {
    
    private final String collectionField;
    private final String collectionTypeName;
    private final String collectionTypeDesc;

    public ContainsValueMethodStrategy(final String collectionField, final String collectionTypeName, final String collectionTypeDesc) {
      this.collectionField = collectionField;
      this.collectionTypeName = collectionTypeName;
      this.collectionTypeDesc = collectionTypeDesc;
    }

    public MethodVisitor visitMethod(final ClassVisitor cv, final String ownerType, final String outerType, final String outerDesc, final int access, final String name, final String desc,
                                     final String signature, final String[] exceptions) {
      MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
      mv = new Adapter(ownerType, mv, access, name, desc);
      return mv;
    }

    private class Adapter extends ReplaceMethodAdapter implements Opcodes {

      private final String ownerType;

      public Adapter(final String ownerType, final MethodVisitor mv, final int access, final String name, final String desc) {
        super(mv);
        this.ownerType = ownerType;
      }

      @Override
      public void visitNewBody() {
        final int lviObject = 1;
        final int lviExists = 2;
        final int lviCaughtException = 3;
        final int lviReturn = 4;

        final Label lblTryStart = new Label();
        final Label lblTryEnd = new Label();
        final Label lblTryHandler = new Label();
        visitTryCatchBlock(lblTryStart, lblTryEnd, lblTryHandler, null);

        visitVarInsn(ALOAD, 0);
        visitVarInsn(ALOAD, lviObject);
        // A non-null Boolean from this helper is returned directly, without taking the lock.
        visitMethodInsn(INVOKEVIRTUAL, ownerType, "readElementExistence", "(Ljava/lang/Object;)Ljava/lang/Boolean;");
        visitVarInsn(ASTORE, lviExists);
        visitVarInsn(ALOAD, lviExists);
        final Label lblExistsNotNull = new Label();
        visitJumpInsn(IFNONNULL, lblExistsNotNull);

        // 1st lock
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "lock", "()V");
        visitLabel(lblTryStart);

        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, collectionField, collectionTypeDesc);
        visitVarInsn(ALOAD, lviObject);
        // containsValue runs only on the fallback path, between lock() and the unlock at
        // lblTryEnd.
        visitMethodInsn(INVOKEINTERFACE, collectionTypeName, "containsValue", "(Ljava/lang/Object;)Z");
        visitVarInsn(ISTORE, lviReturn);

        // 1st unlock
        visitLabel(lblTryEnd);
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ILOAD, lviReturn);
        visitInsn(IRETURN);

        // 1st catch
        visitLabel(lblTryHandler);
        visitVarInsn(ASTORE, lviCaughtException);
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ALOAD, lviCaughtException);
        visitInsn(ATHROW);

        // end of 1st fallback
        visitLabel(lblExistsNotNull);
        visitVarInsn(ALOAD, lviExists);
        visitMethodInsn(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z");
        visitInsn(IRETURN);

        // Two stack slots and five locals, the same layout as the other one-argument strategies.
        visitMaxs(2, 5);
        visitEnd();
      }

    }

  }
  
  /**
   * Replaces a no-argument boolean method: it answers from the cached size when readSize() reports
   * one is available, and otherwise calls isEmpty on the collection field under the read lock.
   */
  public static class IsEmptyMethodStrategy implements MethodStrategy {
    
    private final String collectionField;
    private final String collectionTypeName;
    private final String collectionTypeDesc;

    public IsEmptyMethodStrategy(final String collectionField, final String collectionTypeName, final String collectionTypeDesc) {
      this.collectionField = collectionField;
      this.collectionTypeName = collectionTypeName;
      this.collectionTypeDesc = collectionTypeDesc;
    }

    public MethodVisitor visitMethod(final ClassVisitor cv, final String ownerType, final String outerType, final String outerDesc, final int access, final String name, final String desc,
                                     final String signature, final String[] exceptions) {
      MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
      mv = new Adapter(ownerType, mv, access, name, desc);
      return mv;
    }

    private class Adapter extends ReplaceMethodAdapter implements Opcodes {

      private final String ownerType;

      public Adapter(final String ownerType, final MethodVisitor mv, final int access, final String name, final String desc) {
        super(mv);
        this.ownerType = ownerType;
      }

      @Override
      public void visitNewBody() {
        // The method takes no parameters, so slot 1 is free for the caught throwable and slot 2
        // holds the result.
        final int lviCaughtException = 1;
        final int lviReturn = 2;

        final Label lblTryStart = new Label();
        final Label lblTryEnd = new Label();
        final Label lblTryHandler = new Label();
        visitTryCatchBlock(lblTryStart, lblTryEnd, lblTryHandler, null);

        visitVarInsn(ALOAD, 0);
        // readSize returns a boolean; IFEQ jumps to the locked path when it is false (0).
        visitMethodInsn(INVOKEVIRTUAL, ownerType, "readSize", "()Z");
        final Label lblNotReadSize = new Label();
        visitJumpInsn(IFEQ, lblNotReadSize);
        visitVarInsn(ALOAD, 0);
        // Worked values: a cached size of 0 makes IFNE fall through, and the method returns 1
        // (true); a cached size of 3 jumps to the label and returns 0 (false).
        visitMethodInsn(INVOKEVIRTUAL, ownerType, "getCachedSize", "()I");
        final Label lblGetCachedSizeNotZero = new Label();
        visitJumpInsn(IFNE, lblGetCachedSizeNotZero);
        visitInsn(ICONST_1);
        visitInsn(IRETURN);
        visitLabel(lblGetCachedSizeNotZero);
        visitInsn(ICONST_0);
        visitInsn(IRETURN);

        // end of 1st fallback
        visitLabel(lblNotReadSize);
        // The locked fallback. The lock is taken before the protected range begins, for the same
        // reason as in the contains bodies.
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "lock", "()V");
        visitLabel(lblTryStart);

        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, collectionField, collectionTypeDesc);
        // isEmpty is called on the field value. Its result is stored rather than returned at once,
        // so the unlock can run first.
        visitMethodInsn(INVOKEINTERFACE, collectionTypeName, "isEmpty", "()Z");
        visitVarInsn(ISTORE, lviReturn);

        // unlock
        visitLabel(lblTryEnd);
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ILOAD, lviReturn);
        visitInsn(IRETURN);

        // catch
        visitLabel(lblTryHandler);
        // Catch-all handler: it releases the read lock and rethrows the original throwable.
        visitVarInsn(ASTORE, lviCaughtException);
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ALOAD, lviCaughtException);
        visitInsn(ATHROW);

        // The stack never holds more than one value. The three locals are this, the throwable and
        // the result.
        visitMaxs(1, 3);
        visitEnd();
      }

    }

  }
  
  /**
   * Replaces a no-argument int method: it returns getCachedSize() when readSize() is true, and
   * otherwise returns size() of the collection field, read under the read lock.
   */
  public static class SizeMethodStrategy implements MethodStrategy {
    
    private final String collectionField;
    private final String collectionTypeName;
    private final String collectionTypeDesc;

    public SizeMethodStrategy(final String collectionField, final String collectionTypeName, final String collectionTypeDesc) {
      this.collectionField = collectionField;
      this.collectionTypeName = collectionTypeName;
      this.collectionTypeDesc = collectionTypeDesc;
    }

    public MethodVisitor visitMethod(final ClassVisitor cv, final String ownerType, final String outerType, final String outerDesc, final int access, final String name, final String desc,
                                     final String signature, final String[] exceptions) {
      MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
      mv = new Adapter(ownerType, mv, access, name, desc);
      return mv;
    }

    private class Adapter extends ReplaceMethodAdapter implements Opcodes {

      private final String ownerType;

      public Adapter(final String ownerType, final MethodVisitor mv, final int access, final String name, final String desc) {
        super(mv);
        this.ownerType = ownerType;
      }

      @Override
      public void visitNewBody() {
        final int lviCaughtException = 1;
        final int lviReturn = 2;

        final Label lblTryStart = new Label();
        final Label lblTryEnd = new Label();
        final Label lblTryHandler = new Label();
        visitTryCatchBlock(lblTryStart, lblTryEnd, lblTryHandler, null);

        visitVarInsn(ALOAD, 0);
        // When readSize is false, IFEQ jumps past the cached return to the locked path.
        visitMethodInsn(INVOKEVIRTUAL, ownerType, "readSize", "()Z");
        final Label lblNotReadSize = new Label();
        visitJumpInsn(IFEQ, lblNotReadSize);
        visitVarInsn(ALOAD, 0);
        // The cached size is returned as is, with no lock taken; for example, a cached 7 returns
        // 7.
        visitMethodInsn(INVOKEVIRTUAL, ownerType, "getCachedSize", "()I");
        visitInsn(IRETURN);

        // end of 1st fallback
        visitLabel(lblNotReadSize);
        // Start of the locked fallback. The lock is acquired just before lblTryStart, so the
        // handler only covers code that runs while the lock is held.
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "lock", "()V");
        visitLabel(lblTryStart);

        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, collectionField, collectionTypeDesc);
        // size() is invoked as an interface method, and its int result is stored in slot 2 for use
        // after the unlock.
        visitMethodInsn(INVOKEINTERFACE, collectionTypeName, "size", "()I");
        visitVarInsn(ISTORE, lviReturn);

        // unlock
        visitLabel(lblTryEnd);
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ILOAD, lviReturn);
        visitInsn(IRETURN);

        // catch
        visitLabel(lblTryHandler);
        // On any throwable from size(), the handler unlocks and rethrows it, so the lock is never
        // left held.
        visitVarInsn(ASTORE, lviCaughtException);
        visitVarInsn(ALOAD, 0);
        visitFieldInsn(GETFIELD, ownerType, "__tc_readLock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
        visitVarInsn(ALOAD, lviCaughtException);
        visitInsn(ATHROW);

        // One stack slot and three locals (this, the throwable and the result), the same layout as
        // the isEmpty body.
        visitMaxs(1, 3);
        visitEnd();
      }

    }

  }

}
