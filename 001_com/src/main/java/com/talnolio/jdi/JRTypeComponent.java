package com.talnolio.jdi;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.TypeComponent;

/**
 * Wrapper of a {@link TypeComponent}: a field or a method, whose declaring type is wrapped
 * (so a member of a reloaded version is declared by the original class).
 */
public abstract class JRTypeComponent extends JRMirror implements TypeComponent {

  public JRTypeComponent(JRVirtualMachine virtualMachine, TypeComponent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected TypeComponent underlying() {
    return (TypeComponent) super.underlying();
  }

  public String name() {
    return underlying().name();
  }

  public String signature() {
    return underlying().signature();
  }

  public String genericSignature() {
    return underlying().genericSignature();
  }

  public ReferenceType declaringType() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().declaringType());
  }

  public boolean isStatic() {
    return java.lang.reflect.Modifier.isStatic(modifiers());
  }

  public boolean isFinal() {
    return java.lang.reflect.Modifier.isFinal(modifiers());
  }

  public boolean isSynthetic() {
    return underlying().isSynthetic();
  }

  public int modifiers() {
    return underlying().modifiers();
  }

  public boolean isPrivate() {
    return java.lang.reflect.Modifier.isPrivate(modifiers());
  }

  public boolean isPackagePrivate() {
    return !isPrivate() && !isProtected() && !isPublic();
  }

  public boolean isProtected() {
    return java.lang.reflect.Modifier.isProtected(modifiers());
  }

  public boolean isPublic() {
    return java.lang.reflect.Modifier.isPublic(modifiers());
  }
}
