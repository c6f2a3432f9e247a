package com.talnolio.jdi.request;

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
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.JRWrapperProxy;
import com.talnolio.jdi.util.DiEnvironmentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the event request manager and the requests of the wrapped VM. A request that the wrapper made in place of
 * the IDE's own request (for the reloaded versions of a class) is handed on as the IDE's request.
 */
public class JRRequestWrapper {

  public static EventRequestManager wrap(JRVirtualMachine vm, EventRequestManager erm) {
    return erm == null ? null : JRWrapper.p(new JREventRequestManager(vm, erm));
  }

  /**
   * @return the IDE's request that the wrapper's request r stands for, or null if r is no such request
   */
  public static EventRequest originalRequest(JRVirtualMachine vm, EventRequest r) {
    EventRequest o = vm.breakpointManager().originalBreakpointRequest(r);
    if (o == null) {
      o = vm.classPrepareManager().originalClassPrepareRequest(r);
    }
    if (o == null) {
      o = vm.stepManager().originalRequest(r);
    }
    if (o == null) {
      o = vm.methodBreakpointManager().findOriginalRequest(r);
    }
    return o;
  }

  @SuppressWarnings("unchecked")
  public static <T extends EventRequest> T wrap(JRVirtualMachine vm, T r) {
    if (r == null || JRWrapper.isWrapped(r)) {
      return r;
    }
    EventRequest o = originalRequest(vm, r);
    if (o != null) {
      r = (T) o;
    }
    JREventRequest w;
    if (r instanceof BreakpointRequest) {
      w = new JRBreakpointRequest(vm, (BreakpointRequest) r);
    } else if (r instanceof StepRequest) {
      w = new JRStepRequest(vm, (StepRequest) r);
    } else if (r instanceof ClassPrepareRequest) {
      w = new JRClassPrepareRequest(vm, (ClassPrepareRequest) r);
    } else if (r instanceof MethodEntryRequest) {
      w = new JRMethodEntryRequest(vm, (MethodEntryRequest) r);
    } else if (r instanceof MethodExitRequest) {
      w = new JRMethodExitRequest(vm, (MethodExitRequest) r);
    } else if (r instanceof ExceptionRequest) {
      w = new JRExceptionRequest(vm, (ExceptionRequest) r);
    } else if (r instanceof AccessWatchpointRequest) {
      w = new JRAccessWatchpointRequest(vm, (AccessWatchpointRequest) r);
    } else if (r instanceof ModificationWatchpointRequest) {
      w = new JRModificationWatchpointRequest(vm, (ModificationWatchpointRequest) r);
    } else if (r instanceof ClassUnloadRequest) {
      w = new JRClassUnloadRequest(vm, (ClassUnloadRequest) r);
    } else if (r instanceof ThreadStartRequest) {
      w = DiEnvironmentUtil.JAVA_21 ? new JRThreadStartRequest21(vm, (ThreadStartRequest) r) : new JRThreadStartRequest(vm, (ThreadStartRequest) r);
    } else if (r instanceof ThreadDeathRequest) {
      w = DiEnvironmentUtil.JAVA_21 ? new JRThreadDeathRequest21(vm, (ThreadDeathRequest) r) : new JRThreadDeathRequest(vm, (ThreadDeathRequest) r);
    } else if (r instanceof MonitorContendedEnterRequest) {
      w = new JRMonitorContendedEnterRequest(vm, (MonitorContendedEnterRequest) r);
    } else if (r instanceof MonitorContendedEnteredRequest) {
      w = new JRMonitorContendedEnteredRequest(vm, (MonitorContendedEnteredRequest) r);
    } else if (r instanceof MonitorWaitRequest) {
      w = new JRMonitorWaitRequest(vm, (MonitorWaitRequest) r);
    } else if (r instanceof MonitorWaitedRequest) {
      w = new JRMonitorWaitedRequest(vm, (MonitorWaitedRequest) r);
    } else if (r instanceof VMDeathRequest) {
      w = new JRVMDeathRequest(vm, (VMDeathRequest) r);
    } else {
      w = new JREventRequest(vm, r);
    }
    return (T) JRWrapper.p(w);
  }

  /**
   * @return the IDE's requests among the given ones (not the wrapper's own), wrapped
   */
  public static <T extends EventRequest> List<T> wrapRequests(JRVirtualMachine vm, List<T> requests) {
    List<T> result = new ArrayList<T>(requests.size());
    for (T r : requests) {
      if (originalRequest(vm, r) == null) {
        result.add(wrap(vm, r));
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T> T unwrap(T o) {
    Object w = JRWrapperProxy.up(o);
    if (w instanceof JREventRequest) {
      return (T) ((JREventRequest) w).underlying();
    }
    return o;
  }

  public static List<? extends EventRequest> unwrapEventRequests(List<? extends EventRequest> requests) {
    List<EventRequest> result = new ArrayList<EventRequest>(requests.size());
    for (EventRequest r : requests) {
      result.add(unwrap(r));
    }
    return result;
  }
}
