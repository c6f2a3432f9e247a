package com.talnolio.jrebel.android;

/**
 * Signing the APK failed.
 */
public class SigningFailedException extends RuntimeException {
  public SigningFailedException(Throwable cause) {
    super(cause);
  }
}
