package org.quarorio.ehcachedx.util;

import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Facts about the running JVM that the licence checks and the off-heap sizing rely on.
 */
public final class Vm {

  private Vm() {
    //
  }

  /**
   * The -XX:MaxDirectMemorySize the JVM was started with, in bytes, or Long.MAX_VALUE when it was not set.
   */
  public static long maxDirectMemory() {
    String value = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).getVMOption("MaxDirectMemorySize").getValue();
    // The option value is a decimal byte count. 0 or less, meaning unset, becomes Long.MAX_VALUE.
    long bytes = Long.parseLong(value);
    return bytes > 0 ? bytes : Long.MAX_VALUE;
  }

  /**
   * 32 or 64; a JVM that does not say is taken to be 64-bit.
   */
  public static int dataModel() {
    // Any value other than digits throws NumberFormatException.
    return Integer.parseInt(System.getProperty("sun.arch.data.model", "64"));
  }
}
