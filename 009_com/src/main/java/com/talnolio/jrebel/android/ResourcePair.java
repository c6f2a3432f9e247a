package com.talnolio.jrebel.android;

import java.io.File;

/**
 * The tools that finish the APK: its signer and the SDK's zipalign.
 */
public final class ResourcePair {
  public final ApkSigner apkSigner;
  public final File zipalign;

  public ResourcePair(ApkSigner apkSigner, File zipalign) {
    this.apkSigner = apkSigner;
    this.zipalign = zipalign;
  }
}
