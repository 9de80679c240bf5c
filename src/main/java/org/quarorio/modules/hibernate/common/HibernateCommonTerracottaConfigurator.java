package org.quarorio.modules.hibernate.common;

import com.tc.asm.ClassVisitor;
import com.tc.asm.MethodVisitor;
import com.tc.asm.Opcodes;
import com.tc.module.ModuleConfigurator;

import org.osgi.framework.BundleContext;

/**
 * Configurator with the instrumentation that every Hibernate version shares: it gives
 * Hibernate's persistent-collection base class the read/write lock pair (__tc_readLock,
 * __tc_writeLock) that the version modules' collection method strategies lock on.
 */
public class HibernateCommonTerracottaConfigurator extends ModuleConfigurator {

  private static final String APC_TYPE_DOTS = "org.hibernate.collection.AbstractPersistentCollection";

  private static final String READ_LOCK_FIELD  = "__tc_readLock";
  private static final String WRITE_LOCK_FIELD = "__tc_writeLock";

  @Override
  protected void addInstrumentation(final BundleContext context) {
    // Only this base class is rewritten; Hibernate's collection subclasses inherit the two fields.
    getConfig().addClassAdapter(APC_TYPE_DOTS, LockPairAdapter::new);
  }

  /**
   * Adds the two lock fields and makes every constructor fill them, before anything else it does,
   * with the read and write lock of one new ReentrantReadWriteLock.
   */
  private static final class LockPairAdapter extends ClassVisitor implements Opcodes {

    private static final String RRWL_TYPE       = "java/util/concurrent/locks/ReentrantReadWriteLock";
    private static final String READ_LOCK_DESC  = "L" + RRWL_TYPE + "$ReadLock;";
    private static final String WRITE_LOCK_DESC = "L" + RRWL_TYPE + "$WriteLock;";

    private String ownerType;

    LockPairAdapter(final ClassVisitor cv) {
      super(cv);
    }

    @Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName,
                      final String[] interfaces) {
      // Kept so the constructor code below can name this class as the field owner.
      ownerType = name;
      super.visit(version, access, name, signature, superName, interfaces);
      // final and not transient: the locks are serializable and come back with the collection
      super.visitField(ACC_PUBLIC | ACC_FINAL, READ_LOCK_FIELD, READ_LOCK_DESC, null, null).visitEnd();
      super.visitField(ACC_PUBLIC | ACC_FINAL, WRITE_LOCK_FIELD, WRITE_LOCK_DESC, null, null).visitEnd();
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
                                     final String[] exceptions) {
      final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
      // Only constructors get the lock setup; a method dropped further down the chain (null
      // visitor) is left as it is.
      if (!"<init>".equals(name) || mv == null) {
        return mv;
      }
      return new MethodVisitor(mv) {
        @Override
        public void visitCode() {
          super.visitCode();
          // The fields are this class's own, so they may be set before the super constructor
          // runs; a constructor that calls another of this class sets them again.
          visitVarInsn(ALOAD, 0);
          visitTypeInsn(NEW, RRWL_TYPE);
          visitInsn(DUP);
          // Stack is now this, lock.
          visitMethodInsn(INVOKESPECIAL, RRWL_TYPE, "<init>", "()V", false);
          // stack: lock, this, lock
          visitInsn(DUP_X1);
          // readLock consumes the top lock, leaving lock, this, readLock; the PUTFIELD then leaves
          // only the lock for the write side.
          visitMethodInsn(INVOKEVIRTUAL, RRWL_TYPE, "readLock", "()" + READ_LOCK_DESC, false);
          visitFieldInsn(PUTFIELD, ownerType, READ_LOCK_FIELD, READ_LOCK_DESC);
          visitVarInsn(ALOAD, 0);
          // Stack goes from lock, this to this, lock, as the next call and PUTFIELD need.
          visitInsn(SWAP);
          visitMethodInsn(INVOKEVIRTUAL, RRWL_TYPE, "writeLock", "()" + WRITE_LOCK_DESC, false);
          // The stack is empty again, as the constructor's own code expects it to be on entry.
          visitFieldInsn(PUTFIELD, ownerType, WRITE_LOCK_FIELD, WRITE_LOCK_DESC);
        }
      };
    }

  }

}
