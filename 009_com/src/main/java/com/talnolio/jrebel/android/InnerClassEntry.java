package com.talnolio.jrebel.android;

/**
 * An InnerClasses attribute entry of a class file.
 */
public final class InnerClassEntry {
  public final String name;
  public final String outerName;
  public final int access;

  public InnerClassEntry(String name, String outerName, int access) {
    this.name = name;
    this.outerName = outerName;
    this.access = access;
  }
}
