package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MonitorContendedEnterRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

/**
 * Wrapper of a {@link MonitorContendedEnterRequest}.
 */
public class JRMonitorContendedEnterRequest extends JREventRequest implements MonitorContendedEnterRequest {

  public JRMonitorContendedEnterRequest(JRVirtualMachine virtualMachine, MonitorContendedEnterRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected MonitorContendedEnterRequest underlying() {
    return (MonitorContendedEnterRequest) super.underlying();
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
