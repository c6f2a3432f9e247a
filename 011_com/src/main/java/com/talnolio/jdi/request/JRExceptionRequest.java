package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ExceptionRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

/**
 * Wrapper of a {@link ExceptionRequest}.
 */
public class JRExceptionRequest extends JREventRequest implements ExceptionRequest {

  public JRExceptionRequest(JRVirtualMachine virtualMachine, ExceptionRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ExceptionRequest underlying() {
    return (ExceptionRequest) super.underlying();
  }

  public ReferenceType exception() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().exception());
  }

  public boolean notifyCaught() {
    return underlying().notifyCaught();
  }

  public boolean notifyUncaught() {
    return underlying().notifyUncaught();
  }

  public void addThreadFilter(ThreadReference thread) {
    desc.append(" ThreadFilter");
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }

  public void addClassFilter(ReferenceType refType) {
    desc.append(" ClassFilter=").append(refType.name());
    underlying().addClassFilter(JRWrapper.unwrap(refType));
  }

  public void addClassFilter(String classPattern) {
    desc.append(" ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
  }

  public void addClassExclusionFilter(String classPattern) {
    desc.append(" ClassExclusionFilter=").append(classPattern);
    underlying().addClassExclusionFilter(classPattern);
  }

  public void addInstanceFilter(ObjectReference instance) {
    desc.append(" InstanceFilter");
    underlying().addInstanceFilter(JRWrapper.unwrap(instance));
  }
}
