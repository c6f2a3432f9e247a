package com.talnolio.jdi.request;

import com.sun.jdi.request.ClassUnloadRequest;
import com.talnolio.jdi.JRVirtualMachine;

/**
 * Wrapper of a {@link ClassUnloadRequest}.
 */
public class JRClassUnloadRequest extends JREventRequest implements ClassUnloadRequest {

  public JRClassUnloadRequest(JRVirtualMachine virtualMachine, ClassUnloadRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ClassUnloadRequest underlying() {
    return (ClassUnloadRequest) super.underlying();
  }

  public void addClassFilter(String classPattern) {
    desc.append(" ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
  }

  public void addClassExclusionFilter(String classPattern) {
    desc.append(" ClassExclusionFilter=").append(classPattern);
    underlying().addClassExclusionFilter(classPattern);
  }
}
