package com.talnolio.jdi;

import com.sun.jdi.Mirror;
import com.sun.jdi.VirtualMachine;

/**
 * Base of the wrappers: a mirror of the wrapped virtual machine that stands for an underlying mirror.
 * Two wrappers are equal when their underlying mirrors are.
 */
public abstract class JRMirror implements Mirror {

  private final JRVirtualMachine virtualMachine;

  private final Object underlying;

  public JRMirror(JRVirtualMachine virtualMachine, Object underlying) {
    this.virtualMachine = virtualMachine;
    this.underlying = underlying;
  }

  public JRVirtualMachine jrVirtualMachine() {
    return virtualMachine != null ? virtualMachine : (JRVirtualMachine) this;
  }

  public VirtualMachine virtualMachine() {
    return jrVirtualMachine();
  }

  protected Object underlying() {
    return underlying;
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && underlying().equals(JRWrapper.unwrap(obj));
  }

  @Override
  public int hashCode() {
    return underlying().hashCode();
  }

  @Override
  public String toString() {
    return underlying().toString();
  }
}
