/*
 * Exercises the licence builder. An unsigned licence built from the shared fields is read back
 * through its accessors, printed with and without its signature line, and written to a temporary
 * file. Malformed dates and sizes are refused as they are set, and missing or inconsistent fields
 * are refused when the licence is created. Signing with a freshly generated key is refused, with a
 * message about a public key.
 */
package org.quarorio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseBuilderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Sets the fields the later checks treat as required, so each test only adds what it is probing.
   */
  private static LicenseBuilder builder() {
    return new LicenseBuilder().setProduct("Enterprise Ehcache").setEdition("FX").setLicenseType("Trial")
        .setLicenseNumber("42").setLicensee("ACME").setEmail("ops@example.com");
  }

  @Test
  public void unsignedLicenseIsBuiltPrintedAndWritten() throws Exception {
    License license = builder().setCapabilities(Arrays.asList("search", "ehcache offheap", "WAN"))
        .setEhcacheMaxOffheap("8g").setExpirationDate("2999-01-31").createUnsignedLicense();

    // Set equality ignores order; a TreeSet sorts upper case first, so WAN leads here, while the
    // printed Capabilities line keeps the order given to the builder.
    assertEquals(new TreeSet<String>(Arrays.asList("WAN", "ehcache offheap", "search")), license.capabilities());
    assertTrue(license.isCapabilityEnabled("search"));
    assertFalse(license.isExpired());
    assertEquals(-1, license.maxClientCount());

    String text = license.fullLicenseAsString();
    String body = license.toString();
    // toString puts the expiration date before the capabilities and leaves out the signature,
    // which only the full text carries.
    assertTrue(body.indexOf("Expiration Date: 2999-01-31") < body.indexOf("Capabilities: search, ehcache offheap, WAN"));
    assertFalse(body.contains("Signature"));
    assertTrue(text.endsWith("Signature: unsigned\n"));

    File file = folder.newFile("license.key");
    license.toFile(file.getPath());
    assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith(text));
  }

  @Test
  public void malformedValuesAreRefused() {
    try {
      builder().setExpirationDate("31/01/2999");
      fail();
    } catch (LicenseException e) {
      assertEquals("Date format should be: YYYY-MM-DD", e.getMessage());
    }
    try {
      // Month 13 and day 45 must fail rather than roll forward into a later date.
      builder().setExpirationDate("2999-13-45");
      fail();
    } catch (LicenseException e) {
      // not rolled over into a later year
    }
    try {
      builder().setEhcacheMaxOffheap("lots");
      fail();
    } catch (IllegalArgumentException e) {
      // parsed for correctness
    }
  }

  @Test
  public void constraintsRefuseWhatReadersNeed() {
    try {
      // The off-heap capability without a maximum off-heap size is refused, and the message names
      // the missing key.
      builder().setCapabilities("ehcache offheap").createUnsignedLicense();
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage().contains("ehcache.maxOffHeap"));
    }
    try {
      new LicenseBuilder().setProduct("p").setCapabilities("search").createUnsignedLicense();
      fail();
    } catch (LicenseException e) {
      assertEquals("License key invalid. Required field 'Edition' is missing", e.getMessage());
    }
    try {
      // A raw property skips the date setter, so the same format check must still catch it when
      // the licence is created.
      builder().setCapabilities("search").addProperty("Expiration Date", "someday").createUnsignedLicense();
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage().startsWith("Date format should be: YYYY-MM-DD"));
    }
  }

  @Test
  public void signedLicenseIsRefusedWithoutTheLicensorsPublicKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
    // A 2048-bit DSA pair is made on the spot, and only its private half reaches the builder.
    generator.initialize(2048);
    byte[] privateKey = generator.generateKeyPair().getPrivate().getEncoded();
    try {
      builder().setCapabilities("search").setPrivateKeyInputStream(new ByteArrayInputStream(privateKey)).createLicense();
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage().contains("public key"));
    }
  }
}
