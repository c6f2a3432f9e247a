package com.talnolio.jrebel.android;

import java.io.File;

/**
 * The keystore settings an APK is signed with (the debug keystore unless the layout names another).
 */
public final class SigningSettings {
  public File storeFile;
  public String storeType;
  public String storePassword;
  public String keyAlias;
  public String keyPassword;

  public File getStoreFile() {
    return storeFile;
  }

  public String getStoreType() {
    return storeType;
  }

  public String getStorePassword() {
    return storePassword;
  }

  public String getKeyAlias() {
    return keyAlias;
  }

  public String getKeyPassword() {
    return keyPassword;
  }

  @Override
  public String toString() {
    return "SigningSettings(storeFile=" + storeFile + ", storeType=" + storeType + ", keyAlias=" + keyAlias + ")";
  }
}
