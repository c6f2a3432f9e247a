package com.talnolio.jrebel.remoting.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA keys of JRebel Remoting: the IDE signs with the private key, rebel-remote.xml on the server holds the public one.
 */
public class RSAHelper {

  private static final String SIGNATURE = "SHA1withRSA";

  public static KeyPair generateKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      java.security.KeyPair pair = generator.generateKeyPair();
      return new KeyPair(pair.getPrivate().getEncoded(), pair.getPublic().getEncoded());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public static byte[] sign(byte[] data, byte[] privateKey) throws GeneralSecurityException {
    Signature signature = Signature.getInstance(SIGNATURE);
    signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
    signature.update(data);
    return signature.sign();
  }

  public static boolean verify(byte[] data, byte[] sign, byte[] publicKey) throws GeneralSecurityException {
    Signature signature = Signature.getInstance(SIGNATURE);
    signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
    signature.update(data);
    return signature.verify(sign);
  }

  /**
   * An encoded key pair (PKCS#8 private key, X.509 public key).
   */
  public static class KeyPair {
    private final byte[] privateKey;
    private final byte[] publicKey;

    public KeyPair(byte[] privateKey, byte[] publicKey) {
      this.privateKey = privateKey;
      this.publicKey = publicKey;
    }

    public byte[] getPrivate() {
      return privateKey;
    }

    public byte[] getPublic() {
      return publicKey;
    }
  }
}
