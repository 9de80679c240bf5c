package org.quarorio.license;

/**
 * Thrown for a licence that is missing, malformed, expired, badly signed or too small for its use.
 */
public class LicenseException extends RuntimeException {

  public LicenseException(String message) {
    super(message);
  }

  /**
   * Wraps I/O and security failures, keeping the original as the cause.
   */
  public LicenseException(Throwable cause) {
    super(cause);
  }
}
