/*
 * Builds the APK signer from project layout settings layered over Android debug keystore defaults.
 * It then loads the key and fails at once if a credential or the key is missing.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates ApkSigner from given signing settings or from some defaults.
 */
public class SignerFactory {

  private static final Logger log = LoggerFactory.getLogger(SignerFactory.class);

  public static ApkSigner createSigner(ProjectLayout layout) {
    SigningSettings signing = new SigningSettings();

    // The keystore path is joined to the Android folder without a separator, so that folder value
    // must already end with one.
    signing.storeFile = new File(AndroidPaths.getAndroidFolder() + "debug.keystore");
    signing.storePassword = "android";
    signing.keyAlias = "AndroidDebugKey";
    signing.keyPassword = "android";

    // Each layout value overrides its default on its own when it is non-null, so a custom store
    // file can still use the default passwords and alias.
    if (layout.getStoreFile() != null) {
      File storeFile = layout.getStoreFile().toFile();
      signing.storeFile = storeFile;
    }
    // No store type default is assigned here, so the layout's value is the only one set.
    if (layout.getStoreType() != null) {
      String storeType = layout.getStoreType();
      signing.storeType = storeType;
    }
    if (layout.getStorePassword() != null) {
      String storePassword = layout.getStorePassword();
      signing.storePassword = storePassword;
    }
    if (layout.getKeyAlias() != null) {
      String keyAlias = layout.getKeyAlias();
      signing.keyAlias = keyAlias;
    }
    if (layout.getKeyPassword() != null) {
      String keyPassword = layout.getKeyPassword();
      signing.keyPassword = keyPassword;
    }

    boolean authenticationReady = signing.storeFile != null
        && signing.storePassword != null
        && signing.keyAlias != null
        && signing.keyPassword != null;
    if (!authenticationReady) {
      throw new IllegalStateException("Signing is not ready: " + signing);
    }

    // The argument order is key password before alias.
    SigningKey signingKey = SigningKey.load(signing.getStoreType(), signing.getStoreFile(), signing.getStorePassword(),
        signing.getKeyPassword(), signing.getKeyAlias());

    // A null from load is treated as an unreadable key.
    if (signingKey == null) {
      throw new IllegalStateException("Failed to read key from keystore");
    }
    log.debug("Certificate algorithm: {}", signingKey.certificate.getSigAlgName());
    log.debug("Private key algorithm: {}", signingKey.privateKey.getAlgorithm());


    return new DebugApkSigner(signingKey);
  }

}
