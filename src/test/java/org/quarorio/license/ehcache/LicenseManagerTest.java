package org.quarorio.license.ehcache;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import net.sf.ehcache.config.TerracottaClientConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.license.LicenseBuilder;
import org.quarorio.license.LicenseException;

public class LicenseManagerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static void assertRefused(Runnable check, String reason) {
    try {
      check.run();
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }
  }

  /**
   * One test, as the licence is resolved once per JVM: a key that is found is verified and refused,
   * a named key that is missing is refused, and with no key at all every check asks for one.
   */
  @Test
  public void keysAreRefusedAndChecksNeedAKey() throws Exception {
    // Writes an unsigned licence, which the manager can read but not verify.
    File key = folder.newFile("terracotta-license.key");
    new LicenseBuilder().setProduct("Enterprise Ehcache").setEdition("FX").setLicenseType("Trial").setLicenseNumber("1")
        .setLicensee("ACME").setCapabilities("ehcache offheap, WAN").setEhcacheMaxOffheap("1g")
        .createUnsignedLicense().toFile(key.getPath());
    try {
      // The key is resolved once per JVM, so the three cases below must run in this order within
      // one test.
      System.setProperty("com.tc.productkey.path", key.getPath());
      assertRefused(LicenseManager::assertLicenseValid, "cannot be verified");
      System.setProperty("com.tc.productkey.path", new File(folder.getRoot(), "missing.key").getPath());
      assertRefused(LicenseManager::assertLicenseValid, "not found at");
    } finally {
      // Cleared in finally so that the checks below see no key at all.
      System.clearProperty("com.tc.productkey.path");
    }

    assertRefused(LicenseManager::assertLicenseValid, "license key is required");
    // WAN replication needs a licence key; the same configuration without WAN passes without one.
    assertRefused(() -> LicenseManager.verifyWanReplication(new TerracottaClientConfiguration().url("localhost:9510").wanEnabledTSA(true)),
        "license key is required");
    LicenseManager.verifyWanReplication(new TerracottaClientConfiguration().url("localhost:9510"));
  }
}
