package com.intellij.openapi.util;

/** Stand-in for IntelliJ IDEA's WriteExternalException. */
public class WriteExternalException extends RuntimeException {
  public WriteExternalException(String message) {
    super(message);
  }
}
