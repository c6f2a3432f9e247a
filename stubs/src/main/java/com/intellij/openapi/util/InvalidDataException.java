package com.intellij.openapi.util;

/** Stand-in for IntelliJ IDEA's InvalidDataException. */
public class InvalidDataException extends Exception {
  public InvalidDataException(String message) {
    super(message);
  }
}
