/* Stand-in for the clustering host's repackaged ASM Opcodes: the constants of org.objectweb.asm.Opcodes. */
package com.tc.asm;

/**
 * JVM opcodes, access flags and ASM API versions.
 */
public interface Opcodes extends org.objectweb.asm.Opcodes {
}
