package org.quarorio.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.quarorio.license.util.IOUtils;

/**
 * Signs licence bytes with a DSA private key handed in by the caller, and verifies them against
 * the licensor's public key, read from the class path resource {@link #PUBLIC_KEY_RESOURCE}.
 */
public class LicenseSigner {

  static final String PUBLIC_KEY_RESOURCE = "/org/quarorio/license/license-public-key.der";

  private static final String KEY_ALGORITHM = "DSA";
  private static final String SIGNATURE_ALGORITHM = "SHA256withDSA";

  /**
   * @param privateKey the PKCS#8 encoded private key; it is read to its end and closed
   * @return the signature, Base64 encoded
   */
  public String sign(byte[] content, InputStream privateKey) {
    if (privateKey == null) { throw new LicenseException("A private key is required to sign a license"); }
    try {
      // The private key must be PKCS#8 and the public key X.509, matching the two key specs used
      // here.
      PrivateKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(readAll(privateKey)));
      Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
      signer.initSign(key);
      signer.update(content);
      // Base64 keeps the signature printable, so it can be stored as a text value.
      return Base64.getEncoder().encodeToString(signer.sign());
    } catch (GeneralSecurityException | IOException e) {
      throw new LicenseException(e);
    } finally {
      IOUtils.closeQuietly(privateKey);
    }
  }

  /**
   * Returns normally only when the signature matches the content under the licensor's public key.
   */
  public void verify(byte[] content, String signature) {
    InputStream in = LicenseSigner.class.getResourceAsStream(PUBLIC_KEY_RESOURCE);
    // A missing key resource is reported as a licence failure rather than a null pointer.
    if (in == null) { throw new LicenseException("License signature cannot be verified: public key " + PUBLIC_KEY_RESOURCE + " not found"); }
    try {
      PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(readAll(in)));
      Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
      verifier.initVerify(key);
      verifier.update(content);
      // Content must be byte for byte what was signed. A mismatch returns false and is thrown as
      // invalid.
      if (!verifier.verify(Base64.getDecoder().decode(signature))) { throw new LicenseException("License signature is invalid"); }
    } catch (GeneralSecurityException | IOException e) {
      throw new LicenseException(e);
    } catch (IllegalArgumentException e) {
      throw new LicenseException("License signature is invalid");
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Reads to end of stream. An empty stream gives an empty key, which the key factory rejects.
    for (int n; (n = in.read(buffer)) != -1;) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
