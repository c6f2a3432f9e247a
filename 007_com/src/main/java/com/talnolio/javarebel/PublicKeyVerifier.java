/*
 * Verifies SHA-1 RSA signatures against one embedded public key, using the bundled Bouncy Castle
 * lightweight API.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

public final class PublicKeyVerifier {

  private final static String publicKeyBase64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQ93CP6SjEneDizCF1P/MaBGf582voNNFcu8oMhgdTZ/N6qa6O7XJDr1FSCyaDdKSsPCdxPK7Y4Usq/fOPas2kCgYcRS/iebrtPEFZ/7TLfk39HLuTEjzo0/CNvjVsgWeh9BYznFaxFDLx7fLKqCQ6w1OKScnsdqwjpaXwXqiulwIDAQAB";
  /**
   * Decoded once at class load; getPublicKey parses these bytes again on every verification.
   */
  private final static byte[] publicKeyBytes = ObjectCodec.decodeBase64(publicKeyBase64);

  private static RSAKeyParameters getPublicKey() {
    try {
      // The cast throws ClassCastException if the encoded key is not RSA. A parse IOException is
      // rethrown unchecked.
      return (RSAKeyParameters) PublicKeyFactory.createKey(publicKeyBytes);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static boolean verify(String data, byte[] signature) {
    // String.getBytes uses the platform default charset, so the signed bytes must be in that
    // encoding.
    return verifySignature(data.getBytes(), signature);
  }

  public static boolean verifySignature(byte[] data, byte[] signature) {
    // A fresh signer per call keeps concurrent verifications from sharing digest state.
    // init(false, ...) puts the signer in verify mode.
    RSADigestSigner signerSHA1 = new RSADigestSigner(new SHA1Digest());

    signerSHA1.init(false, getPublicKey());

    signerSHA1.update(data, 0, data.length);
    return signerSHA1.verifySignature(signature);
  }
}
