package org.quarorio.license.constraints;

/**
 * One rule a licence must meet before it is handed out; verify throws LicenseException when it is broken.
 */
public interface LicenseConstraint {

  /**
   * Returns normally when the rule holds; there is no result to check.
   */
  void verify();
}
