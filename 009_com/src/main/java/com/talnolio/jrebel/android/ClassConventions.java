package com.talnolio.jrebel.android;

/**
 * Internal names the bytecode steps compare against.
 */
public final class ClassConventions {
  public static final String OBJECT_CLASS = "java/lang/Object";

  private ClassConventions() {
  }
}
