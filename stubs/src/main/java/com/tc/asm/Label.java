/* Stand-in for the clustering host's repackaged ASM Label: a thin type over org.objectweb.asm.Label. */
package com.tc.asm;

/**
 * A position in a method's code.
 */
public class Label extends org.objectweb.asm.Label {
}
