package com.talnolio.jdi.request;

import com.sun.jdi.Field;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.AccessWatchpointRequest;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.ClassUnloadRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.ModificationWatchpointRequest;
import com.sun.jdi.request.MonitorContendedEnterRequest;
import com.sun.jdi.request.MonitorContendedEnteredRequest;
import com.sun.jdi.request.MonitorWaitRequest;
import com.sun.jdi.request.MonitorWaitedRequest;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;
import com.sun.jdi.request.VMDeathRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.VmUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of the {@link EventRequestManager}: requests are made on the underlying VM with unwrapped arguments,
 * registered with the wrapper's managers (which extend them to the reloaded versions of a class) and wrapped.
 */
public class JREventRequestManager extends JRMirror implements EventRequestManager {

  public JREventRequestManager(JRVirtualMachine virtualMachine, EventRequestManager underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected EventRequestManager underlying() {
    return (EventRequestManager) super.underlying();
  }

  private <T extends EventRequest> T wrap(T r) {
    return JRRequestWrapper.wrap(jrVirtualMachine(), r);
  }

  private <T extends EventRequest> List<T> wrap(List<T> l) {
    return JRRequestWrapper.wrapRequests(jrVirtualMachine(), l);
  }

  public ClassPrepareRequest createClassPrepareRequest() {
    ClassPrepareRequest r = underlying().createClassPrepareRequest();
    jrVirtualMachine().classPrepareManager().createClassPrepareRequest(r);
    return wrap(r);
  }

  public ClassUnloadRequest createClassUnloadRequest() {
    return wrap(underlying().createClassUnloadRequest());
  }

  public ThreadStartRequest createThreadStartRequest() {
    return wrap(underlying().createThreadStartRequest());
  }

  public ThreadDeathRequest createThreadDeathRequest() {
    return wrap(underlying().createThreadDeathRequest());
  }

  public ExceptionRequest createExceptionRequest(ReferenceType refType, boolean notifyCaught, boolean notifyUncaught) {
    return wrap(underlying().createExceptionRequest(JRWrapper.unwrap(refType), notifyCaught, notifyUncaught));
  }

  public MethodEntryRequest createMethodEntryRequest() {
    MethodEntryRequest r = underlying().createMethodEntryRequest();
    jrVirtualMachine().methodBreakpointManager().createRequest(r);
    return wrap(r);
  }

  public MethodExitRequest createMethodExitRequest() {
    MethodExitRequest r = underlying().createMethodExitRequest();
    jrVirtualMachine().methodBreakpointManager().createRequest(r);
    return wrap(r);
  }

  public MonitorContendedEnterRequest createMonitorContendedEnterRequest() {
    return wrap(underlying().createMonitorContendedEnterRequest());
  }

  public MonitorContendedEnteredRequest createMonitorContendedEnteredRequest() {
    return wrap(underlying().createMonitorContendedEnteredRequest());
  }

  public MonitorWaitRequest createMonitorWaitRequest() {
    return wrap(underlying().createMonitorWaitRequest());
  }

  public MonitorWaitedRequest createMonitorWaitedRequest() {
    return wrap(underlying().createMonitorWaitedRequest());
  }

  public StepRequest createStepRequest(ThreadReference thread, int size, int depth) {
    return wrap(underlying().createStepRequest(JRWrapper.unwrap(thread), size, depth));
  }

  public BreakpointRequest createBreakpointRequest(Location location) {
    BreakpointRequest r = underlying().createBreakpointRequest(JRWrapper.unwrap(location));
    jrVirtualMachine().breakpointManager().createBreakpointRequest(r);
    return wrap(r);
  }

  public AccessWatchpointRequest createAccessWatchpointRequest(Field field) {
    return wrap(underlying().createAccessWatchpointRequest(VmUtil.getTargetField(field)));
  }

  public ModificationWatchpointRequest createModificationWatchpointRequest(Field field) {
    return wrap(underlying().createModificationWatchpointRequest(VmUtil.getTargetField(field)));
  }

  public VMDeathRequest createVMDeathRequest() {
    return wrap(underlying().createVMDeathRequest());
  }

  public void deleteEventRequest(EventRequest request) {
    EventRequest r = JRRequestWrapper.unwrap(request);
    JRVirtualMachine vm = jrVirtualMachine();
    vm.breakpointManager().deleteEventRequest(r);
    vm.classPrepareManager().deleteEventRequest(r);
    vm.stepManager().deleteEventRequest(r);
    vm.methodBreakpointManager().deleteEventRequest(r);
    underlying().deleteEventRequest(r);
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    for (EventRequest r : new ArrayList<EventRequest>(requests)) {
      deleteEventRequest(r);
    }
  }

  public void deleteAllBreakpoints() {
    jrVirtualMachine().breakpointManager().deleteAll();
    underlying().deleteAllBreakpoints();
  }

  public List<StepRequest> stepRequests() {
    return wrap(underlying().stepRequests());
  }

  public List<ClassPrepareRequest> classPrepareRequests() {
    return wrap(underlying().classPrepareRequests());
  }

  public List<ClassUnloadRequest> classUnloadRequests() {
    return wrap(underlying().classUnloadRequests());
  }

  public List<ThreadStartRequest> threadStartRequests() {
    return wrap(underlying().threadStartRequests());
  }

  public List<ThreadDeathRequest> threadDeathRequests() {
    return wrap(underlying().threadDeathRequests());
  }

  public List<ExceptionRequest> exceptionRequests() {
    return wrap(underlying().exceptionRequests());
  }

  public List<BreakpointRequest> breakpointRequests() {
    return wrap(jrVirtualMachine().eventManager().filterOurBreakpointRequest(underlying().breakpointRequests()));
  }

  public List<AccessWatchpointRequest> accessWatchpointRequests() {
    return wrap(underlying().accessWatchpointRequests());
  }

  public List<ModificationWatchpointRequest> modificationWatchpointRequests() {
    return wrap(underlying().modificationWatchpointRequests());
  }

  public List<MethodEntryRequest> methodEntryRequests() {
    return wrap(underlying().methodEntryRequests());
  }

  public List<MethodExitRequest> methodExitRequests() {
    return wrap(underlying().methodExitRequests());
  }

  public List<MonitorContendedEnterRequest> monitorContendedEnterRequests() {
    return wrap(underlying().monitorContendedEnterRequests());
  }

  public List<MonitorContendedEnteredRequest> monitorContendedEnteredRequests() {
    return wrap(underlying().monitorContendedEnteredRequests());
  }

  public List<MonitorWaitRequest> monitorWaitRequests() {
    return wrap(underlying().monitorWaitRequests());
  }

  public List<MonitorWaitedRequest> monitorWaitedRequests() {
    return wrap(underlying().monitorWaitedRequests());
  }

  public List<VMDeathRequest> vmDeathRequests() {
    return wrap(underlying().vmDeathRequests());
  }
}
