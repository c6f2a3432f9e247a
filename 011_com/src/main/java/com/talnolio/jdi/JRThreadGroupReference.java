/*
 * Mirrors a JDI thread group by delegating each call to the wrapped reference. Child groups and
 * threads come back through JRWrapper, and threads are first passed through VmUtil.filterThreads.
 * Name, parent, suspend and resume go straight to the underlying group without wrapping.
 */
package com.talnolio.jdi;

import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;

public class JRThreadGroupReference extends JRObjectReference implements ThreadGroupReference {
  private static final Logger log = Logger.getLogger("tgr");

  public JRThreadGroupReference(final JRVirtualMachine virtualMachine, final ThreadGroupReference underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ThreadGroupReference underlying() {
    return (ThreadGroupReference) super.underlying();
  }

  public String name() {
    return underlying().name();
  }

  public ThreadGroupReference parent() {
    return underlying().parent();
  }

  public void resume() {
    // The extra name() call is made only when logging is enabled.
    if (log.isEnabled())
      log.log("resume thread group " + name());
    underlying().resume();
  }

  public void suspend() {
    underlying().suspend();
  }

  public List<ThreadGroupReference> threadGroups() {
    return JRWrapper.wrapThreadGroupReferences(jrVirtualMachine(), underlying().threadGroups());
  }

  public List<ThreadReference> threads() {
    return JRWrapper.wrapThreadReferences(jrVirtualMachine(), VmUtil.filterThreads(underlying().threads()));
  }
}
