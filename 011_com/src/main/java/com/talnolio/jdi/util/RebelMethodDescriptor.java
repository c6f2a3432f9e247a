/*
 * Holds a method description copied out of mirrored debuggee values by the static read factory.
 * Its first five slots match the field descriptor, and two more slots fill verName and verDesc.
 * With no explicit constructor, an instance made directly with new keeps every field at its
 * default until read fills it.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

import java.util.List;

public class RebelMethodDescriptor {

  private String name;

  private String desc;

  private int modifiers;

  private boolean useProxyMethod;

  private ReferenceType declaringType;

  private String verName;

  private String verDesc;

  public String getName() {
    return name;
  }

  public String getDesc() {
    return desc;
  }

  public int getModifiers() {
    return modifiers;
  }

  public boolean isUseProxyMethod() {
    return useProxyMethod;
  }

  public ReferenceType getDeclaringType() {
    return declaringType;
  }

  public String getVerName() {
    return verName;
  }

  public String getVerDesc() {
    return verDesc;
  }

  /**
   * Reads seven entries. Slots 0 to 4 must be present and of the cast types. Slots 5 and 6 may
   * hold null, which becomes a null string rather than an error. For example, a modifiers entry of
   * "9" gives 9, and a flag of "TRUE" gives false because the comparison is exact.
   */
  public static RebelMethodDescriptor read(List<Value> list) {
    RebelMethodDescriptor descriptor = new RebelMethodDescriptor();
    descriptor.name = ((StringReference) list.get(0)).value();
    descriptor.desc = ((StringReference) list.get(1)).value();
    descriptor.modifiers = Integer.valueOf(((StringReference) list.get(2)).value());
    descriptor.useProxyMethod = "true".equals(((StringReference) list.get(3)).value());
    descriptor.declaringType = ((ClassObjectReference) list.get(4)).reflectedType();
    descriptor.verName = list.get(5) == null ? null : ((StringReference) list.get(5)).value();
    descriptor.verDesc = list.get(6) == null ? null : ((StringReference) list.get(6)).value();

    return descriptor;
  }
}
