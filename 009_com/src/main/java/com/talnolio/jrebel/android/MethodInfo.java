package com.talnolio.jrebel.android;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * A method or constructor of a class version. offset is the position of its code in the class file (-1 when unknown),
 * index its slot in the class's annotation tables, holder the constructor numbering of the reload state.
 * Two methods are equal when name and descriptor are: an override equals the method it overrides.
 */
public final class MethodInfo implements Serializable {
  public final String owner;
  public int access;
  public int newAccess;
  public final int originalAccess;
  private final String name;
  private final String descriptor;
  final String signature;
  private final String[] exceptions;
  public transient Supplier<ConstructorCache> holder;
  final ClassLoader classLoader;
  public int index = -1;
  public int offset = -1;
  public boolean hidden;

  public MethodInfo(String owner, int access, int originalAccess, String name, String descriptor, String signature,
                    String[] exceptions, RuntimeOptions options, ClassLoader classLoader) {
    this.owner = owner;
    this.access = access;
    this.newAccess = access;
    this.originalAccess = originalAccess;
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
    this.exceptions = exceptions == null ? new String[0] : exceptions;
    this.holder = options == null ? null : options::getConstructorCache;
    this.classLoader = classLoader;
  }

  public boolean synthetic;
  public boolean generated;

  /** A member of the class being instrumented: its access as compiled and as written. */
  public MethodInfo(String owner, int access, int newAccess, String name, String descriptor, String[] exceptions,
                    RuntimeOptions options, boolean reloadable) {
    this(owner, access, access, name, descriptor, null, exceptions, options, null);
    this.newAccess = newAccess;
    this.synthetic = (access & 0x1000) != 0;
  }

  public MethodInfo(String owner, int access, int newAccess, String name, String descriptor, RuntimeOptions options,
                    boolean reloadable) {
    this(owner, access, newAccess, name, descriptor, null, options, reloadable);
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public String[] getExceptions() {
    return exceptions;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MethodInfo)) {
      return false;
    }
    MethodInfo m = (MethodInfo) o;
    return name.equals(m.name) && descriptor.equals(m.descriptor);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + descriptor.hashCode();
  }

  @Override
  public String toString() {
    return owner + "." + name + descriptor;
  }
}
