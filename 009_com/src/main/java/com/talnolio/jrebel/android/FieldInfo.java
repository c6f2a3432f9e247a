package com.talnolio.jrebel.android;

import java.io.Serializable;

/**
 * A field of a class version: its access now and as first loaded, and its index in the class's annotation tables.
 * Two fields are equal when name and descriptor are.
 */
public final class FieldInfo implements Serializable {
  public int access;
  public final int originalAccess;
  private final String name;
  private final String descriptor;
  final String signature;
  public int index = -1;

  public FieldInfo(int access, int originalAccess, String name, String descriptor, String signature, RuntimeOptions options) {
    this.access = access;
    this.originalAccess = originalAccess;
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
  }

  public FieldInfo(int access, int newAccess, String name, String descriptor, RuntimeOptions options) {
    this(newAccess, access, name, descriptor, null, options);
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FieldInfo && name.equals(((FieldInfo) o).name) && descriptor.equals(((FieldInfo) o).descriptor);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + descriptor.hashCode();
  }

  @Override
  public String toString() {
    return name + ":" + descriptor;
  }
}
