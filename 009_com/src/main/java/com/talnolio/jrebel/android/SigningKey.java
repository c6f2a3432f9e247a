package com.talnolio.jrebel.android;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

/**
 * The private key and certificate an APK is signed with, read from a keystore.
 */
public final class SigningKey {
  public final PrivateKey privateKey;
  public final X509Certificate certificate;

  public SigningKey(PrivateKey privateKey, X509Certificate certificate) {
    this.privateKey = privateKey;
    this.certificate = certificate;
  }

  /** The key of the alias, or null if the keystore has none. */
  @SneakyThrows
  public static SigningKey load(String storeType, File storeFile, String storePassword, String keyPassword, String keyAlias) {
    KeyStore store = KeyStore.getInstance(storeType != null ? storeType : KeyStore.getDefaultType());
    try (InputStream in = Files.newInputStream(storeFile.toPath())) {
      store.load(in, storePassword.toCharArray());
    }
    PrivateKey key = (PrivateKey) store.getKey(keyAlias, keyPassword.toCharArray());
    return key == null ? null : new SigningKey(key, (X509Certificate) store.getCertificate(keyAlias));
  }
}
