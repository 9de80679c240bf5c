/* Stand-in for the clustering host's repackaged ASM Type: a thin type over org.objectweb.asm.Type. */
package com.tc.asm;

/**
 * A Java type read from a method descriptor.
 */
public final class Type {

  private final org.objectweb.asm.Type type;

  private Type(final org.objectweb.asm.Type type) {
    this.type = type;
  }

  public static Type[] getArgumentTypes(final String desc) {
    org.objectweb.asm.Type[] types = org.objectweb.asm.Type.getArgumentTypes(desc);
    Type[] result = new Type[types.length];
    for (int i = 0; i < types.length; i++) {
      result[i] = new Type(types[i]);
    }
    return result;
  }

  public static Type getReturnType(final String desc) {
    return new Type(org.objectweb.asm.Type.getReturnType(desc));
  }

  /**
   * Number of local variable slots (and stack words) a value of this type takes: 0 for void.
   */
  public int getSize() {
    return type.getSize();
  }

  /**
   * The form of an ILOAD, ISTORE or IRETURN opcode that fits this type.
   */
  public int getOpcode(final int opcode) {
    return type.getOpcode(opcode);
  }

}
