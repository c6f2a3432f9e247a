/*
 * Builds a field description from a list of mirrored debuggee values through the static read
 * factory. The constructor is private, so read is the only way to get an instance, and no setters
 * exist.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

import java.util.List;

public class RebelFieldDescriptor {

  private String name;
  private String desc;
  private int modifiers;
  private boolean useProxyField;
  private ReferenceType declaringType;

  private RebelFieldDescriptor() {
  }

  public String getName() {
    return name;
  }

  public String getDesc() {
    return desc;
  }

  public int getModifiers() {
    return modifiers;
  }

  public boolean isUseProxyField() {
    return useProxyField;
  }

  public ReferenceType getDeclaringType() {
    return declaringType;
  }

  /**
   * Expects at least five entries in this order: name, descriptor and modifiers as strings, a flag
   * string, then a class object whose reflected type becomes the declaring type. A wrong entry
   * type throws ClassCastException, and a non-numeric modifiers string throws
   * NumberFormatException. Only the exact string "true" sets the flag.
   */
  public static RebelFieldDescriptor read(List<Value> list) {
    RebelFieldDescriptor descriptor = new RebelFieldDescriptor();
    descriptor.name = ((StringReference) list.get(0)).value();
    descriptor.desc = ((StringReference) list.get(1)).value();
    descriptor.modifiers = Integer.valueOf(((StringReference) list.get(2)).value());
    descriptor.useProxyField = "true".equals(((StringReference) list.get(3)).value());
    descriptor.declaringType = ((ClassObjectReference) list.get(4)).reflectedType();
    return descriptor;
  }
}
