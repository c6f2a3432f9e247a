/*
 * IllegalStateException subtype with an optional detail message;
 * CouldNotAccessPackageManagerException extends the form without a message.
 */
package com.talnolio.jrebel.android.util.install;

public class PackageManagerError extends IllegalStateException {
  public PackageManagerError() {
  }

  public PackageManagerError(String detail) {
    super(detail);
  }
}
