/*
 * Contract for signing the APK file at the given path in place.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;

public interface ApkSigner {

  void signApk(Path apkPath);

}
