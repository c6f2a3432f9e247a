package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.Type;
import com.talnolio.jdi.util.RebelConventions;

/**
 * Wrapper of a {@link Field}. A field of a reloaded version may stand for a field of the original
 * class (its proxy field) and carry the modifiers the field was declared with.
 */
public class JRField extends JRTypeComponent implements Field {

  private final Field proxyField;
  private final boolean hasModifiers;
  private final int modifiers;

  public JRField(JRVirtualMachine virtualMachine, Field underlying) {
    this(virtualMachine, underlying, null, 0, false);
  }

  public JRField(JRVirtualMachine virtualMachine, Field underlying, Field proxyField, int modifiers) {
    this(virtualMachine, underlying, proxyField, modifiers, true);
  }

  private JRField(JRVirtualMachine virtualMachine, Field underlying, Field proxyField, int modifiers, boolean hasModifiers) {
    super(virtualMachine, underlying);
    this.proxyField = proxyField;
    this.modifiers = modifiers;
    this.hasModifiers = hasModifiers;
  }

  @Override
  protected Field underlying() {
    return (Field) super.underlying();
  }

  public boolean isVersionedField() {
    return RebelConventions.isVersionedClassName(underlying().declaringType().name());
  }

  public Field proxyField() {
    return proxyField;
  }

  @Override
  public int modifiers() {
    return hasModifiers ? modifiers : underlying().modifiers();
  }

  public String typeName() {
    return underlying().typeName();
  }

  public Type type() throws ClassNotLoadedException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
  }

  public boolean isTransient() {
    return java.lang.reflect.Modifier.isTransient(modifiers());
  }

  public boolean isVolatile() {
    return java.lang.reflect.Modifier.isVolatile(modifiers());
  }

  public boolean isEnumConstant() {
    return underlying().isEnumConstant();
  }

  public int compareTo(Field o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }
}
