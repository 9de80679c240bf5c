package org.quarorio.license.constraints;

import java.util.Arrays;
import java.util.List;

import org.quarorio.license.License;
import org.quarorio.license.LicenseException;
import org.quarorio.license.util.MemorySizeParser;

/**
 * The rules that the licence's readers rely on: the fields the update checker and the licence
 * manager read, a readable expiry date, and an off-heap limit wherever off-heap use is licensed.
 */
public final class LicenseContraintsFactory {

  static final String EHCACHE_OFFHEAP = "ehcache offheap";

  private LicenseContraintsFactory() {
    //
  }

  public static List<LicenseConstraint> getAllContraints(final License license) {
    // Arrays.asList gives a fixed-size list: required fields first, then expiry, then off-heap.
    return Arrays.asList(new LicenseConstraint() {
      public void verify() {
        // each of these throws when its field is missing or blank
        license.product();
        license.edition();
        license.type();
        license.number();
        license.licensee();
      }
    }, new LicenseConstraint() {
      public void verify() {
        // Only whether the date can be read is checked here. The value is discarded.
        license.expirationDate();
      }
    }, new LicenseConstraint() {
      public void verify() {
        if (license.isCapabilityEnabled(EHCACHE_OFFHEAP)) {
          try {
            // Checks the size format only. A licence without the off-heap capability needs no
            // ehcache.maxOffHeap.
            MemorySizeParser.parse(license.getRequiredProperty("ehcache.maxOffHeap"));
          } catch (IllegalArgumentException e) {
            // The parser's exception becomes LicenseException, as the interface requires.
            throw new LicenseException("Invalid ehcache.maxOffHeap: " + e.getMessage());
          }
        }
      }
    });
  }
}
