/*
 * IllegalStateException base for install failures; the empty subclasses use the form without a
 * message, and ReinstallIncompatibleException passes its error code.
 */
package com.talnolio.jrebel.android.util.install;

/** Something failed during package installation. */
public class PackageManagerFailure extends IllegalStateException {
  public PackageManagerFailure() {
  }

  public PackageManagerFailure(String errorCode) {
    super(errorCode);
  }
}
