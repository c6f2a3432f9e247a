/*
 * Redirects JDI step requests so that stepping passes over locations picked out by reserved line
 * numbers, by RebelConventions class and method names or, when configured, by the listed packages.
 * handleStepRequest checks a step request the debugger has just created and may replace it with
 * one of its own; handleStepEvent then keeps chaining new requests while the reached location
 * calls for it. The two request maps link each replacement and the debugger's own request in both
 * directions, so events can be traced back to the original and deleting the original also deletes
 * its replacement.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.InvalidRequestStateException;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebelStepManager {

  private static final Logger log = Logger.getLogger("step");
  private static final String REBEL_LAST_STEP = "REBEL_LAST_STEP";
  /**
   * Maps each replacement created here to the debugger's request, so originalRequest(EventRequest)
   * can translate an event back; it returns null for requests not created here.
   */
  private final Map<StepRequest, StepRequest> originalRequest = Collections.synchronizedMap(new HashMap<StepRequest, StepRequest>());
  private final Map<StepRequest, StepRequest> ourRequest = Collections.synchronizedMap(new HashMap<StepRequest, StepRequest>());
  /**
   * Class exclusion filters recorded per debugger request, which are applied only to replacements,
   * never to the request itself.
   */
  private Map<StepRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<StepRequest, RequestInfo>());
  private final JRVirtualMachine vm;

  public RebelStepManager(JRVirtualMachine vm) {
    this.vm = vm;
  }
  
  public EventRequest originalRequest(EventRequest standardRequest) {
    return originalRequest.get(standardRequest);
  }

  /**
   * Each kind carries the JDI depth used for its replacement request. STEP_INTO_SAME and STEP_OUT2
   * reuse the depths of STEP_INTO and STEP_OUT but get extra handling in handleStepEvent.
   */
  enum StepKind {
    // 1 == StepRequest.STEP_INTO
    STEP_INTO(StepRequest.STEP_INTO),
    STEP_INTO_SAME(StepRequest.STEP_INTO),
    // 2 == StepRequest.STEP_OVER
    STEP_OVER(StepRequest.STEP_OVER),
    // 3 == StepRequest.STEP_OUT
    STEP_OUT(StepRequest.STEP_OUT),
    STEP_OUT2(StepRequest.STEP_OUT);

    int depth;

    StepKind(int depth) {
      this.depth = depth;
    }

    /**
     * Only the three JDI depths are mapped, to the plain kinds; any other value throws.
     */
    static StepKind fromDepth(int depth) {
      switch (depth) {
      case StepRequest.STEP_INTO:
        return STEP_INTO;
      case StepRequest.STEP_OVER:
        return STEP_OVER;
      case StepRequest.STEP_OUT:
        return STEP_OUT;
      default:
        throw new IllegalArgumentException("unexpected step depth: " + depth);
      }
    }

  }

  /**
   * Returns true when the event was consumed and a new request was submitted, and false when the
   * event goes to the debugger as usual, including when step handling is turned off.
   */
  public boolean handleStepEvent(StepEvent evt) {
    
    if (!Configuration.getInstance().handleStepping()) {
      return false;
    }
    
    EventRequest req = evt.request();

    Location loc = evt.location();

    String className = loc.method().declaringType().name();

    StepKind stepKind = getStepKindForLocation(loc);
    boolean copiedLastStep = false;
    // With no redirection at this location, the kind that an earlier pass stored on the request is
    // reused. If that property is also absent, the event is left to the debugger.
    if (stepKind == null) {
      stepKind = (StepKind) req.getProperty(REBEL_LAST_STEP);
      copiedLastStep = true;
    }

    if (stepKind != null) {
      if (log.isEnabled())
        log.log("submit next request " + stepKind + " from " +
            evt.location() + " " + evt.location().method());

      // Disabling before the replacement is enabled keeps the thread from having two active step
      // requests; the request may already have been deleted.
      try {
        req.disable();
      } catch (InvalidRequestStateException ex) {
        // ignore already deleted requests
      }
      EventRequestManager erm = vm.underlying().eventRequestManager();
      StepRequest newReq = erm.createStepRequest(evt.thread(),
          StepRequest.STEP_LINE, stepKind.depth);
      newReq.setSuspendPolicy(req.suspendPolicy());

      if (stepKind == StepKind.STEP_INTO_SAME) {        
        newReq.addClassFilter(RebelConventions.originalClassName(className) + "*");
      }
      
      
      // A request found in originalRequest was made here, so it is deleted and the debugger's
      // request is carried forward; otherwise the event came from the debugger's own request,
      // which is only disabled and becomes the original.
      StepRequest originalReq = originalRequest.remove(req);
      if (originalReq == null) {
        originalReq = (StepRequest) evt.request();
      } else {
        erm.deleteEventRequest(req);
      }
      
      // Because the property is set before the copy below, a STEP_OUT2 replacement carries
      // STEP_INTO, so when it reaches an ordinary location the next pass steps into code instead
      // of stopping.
      if (stepKind == StepKind.STEP_OUT2) {
        req.putProperty(REBEL_LAST_STEP, StepKind.STEP_INTO);
      } 
      // A kind that was itself read from the property is not copied forward, so the chain ends at
      // the next ordinary location.
      if (!copiedLastStep) {
        newReq.putProperty(REBEL_LAST_STEP, req.getProperty(REBEL_LAST_STEP));
      }      
      

      
      
      RequestInfo ri = getRequestInfo(originalReq);
      // Recorded filters are copied to every replacement except those with step-out depth.
      if (ri != null && stepKind.depth != StepRequest.STEP_OUT) {
        for (String p : ri.classExclusionFilters) {
          newReq.addClassExclusionFilter(p);
        }
      }  

      // Both links are updated so events on newReq resolve to the debugger's request and deleting
      // that request also deletes newReq.
      originalRequest.put(newReq, originalReq);
      ourRequest.put(originalReq, newReq);
      newReq.enable();
      return true;
    }
    return false;
  }

  /**
   * Returns true when the debugger's request should stay as created, and false when it was deleted
   * and replaced. Step-out requests, disabled handling and threads whose top frame cannot be read
   * leave it unchanged.
   */
  public boolean handleStepRequest(StepRequest origReq) {
    
    if (!Configuration.getInstance().handleStepping()) {
      return true;
    }
    
    if (origReq.depth() == StepRequest.STEP_OUT) {
      return true;
    }

    ThreadReference thread = origReq.thread();
    Location loc;
    try {
      loc = thread.frame(0).location();
    } catch (IncompatibleThreadStateException e) {
      return true;
    }

    int line = loc.lineNumber();

    String className = loc.method().declaringType().name();

    StepKind stepKind = getStepKindForLocation(loc);

    if (stepKind != null) {


      if (log.isEnabled())
        log.log("replace original request " + stepKind + " from " + loc + " " +
            loc.method());

      EventRequestManager erm = vm.underlying().eventRequestManager();
      erm.deleteEventRequest(origReq);
      StepRequest newReq = erm.createStepRequest(thread,
          StepRequest.STEP_LINE, stepKind.depth);
      newReq.setSuspendPolicy(origReq.suspendPolicy());

      if (line == 65534) {
        newReq.addClassFilter(RebelConventions.originalClassName(className) + "*");
      } 
      StepRequest standardRequest = origReq;
      // Stores the depth the debugger asked for, so for example a STEP_OVER issued at an accessor
      // location is continued as STEP_OVER once handleStepEvent reaches an ordinary location.
      newReq.putProperty(REBEL_LAST_STEP, StepKind.fromDepth(standardRequest.depth()));

      originalRequest.put(newReq, standardRequest);
      ourRequest.put(standardRequest, newReq);

      newReq.enable();
      
      return false;
    }

    return true;
  }

  private StepKind getStepKindForLocation(Location loc) {

    int line = loc.lineNumber();

    String className = loc.method().declaringType().name();

    StepKind stepKind = null;
    // reserved line numbers select the step kind directly
    switch (line) {
    case 65531:
      stepKind = StepKind.STEP_INTO;
      break;
    case 65534:
      stepKind = StepKind.STEP_INTO_SAME;
      break;
    case 65532:
      stepKind = StepKind.STEP_OVER;
      break;
    case 65535:
      stepKind = StepKind.STEP_OUT2;
      break;
    case 65533:
      stepKind = StepKind.STEP_OUT;
      break;
    }
    if (stepKind != null)
      return stepKind;

    if (RebelConventions.isAccessorClassName(className)) {
      stepKind = StepKind.STEP_INTO;
    } else if ((RebelConventions.isVersionedClassName(className)
        || RebelConventions.isStaticIntializer(loc.method().name()))
        && line >= 50001 && line <= 50003) {
      stepKind = StepKind.STEP_INTO;
    } else if (Configuration.getInstance().preventSteppingToRebelCode() && 
        (className.startsWith("com.talnolio.javarebel") ||
         className.startsWith("com.talnolio.jrebel") ||
         className.startsWith("org.zeroturnaround.javarebel") ||        
         className.startsWith("org.zeroturnaround.jrebel") ||
         className.startsWith("com.talnolio.reload"))) {
      stepKind = StepKind.STEP_OUT2;
    } else if (vm.isGriffin()
        && RebelConventions.isGriffinMemberName(loc.method().name())) {
      stepKind = StepKind.STEP_OUT2;
    }

    return stepKind;
  }

  /**
   * Deletes the replacement linked to a debugger's request, if there is one, and drops the filters
   * recorded for it.
   */
  private void deleteStepRequest(StepRequest request) {
    EventRequest r = ourRequest.get(request);
    if (r != null) {
      vm.underlying().eventRequestManager().deleteEventRequest(r);
    }
    requestInfo.remove(request);
  }

  public void deleteEventRequest(EventRequest req) {
    if (req instanceof StepRequest) {
      deleteStepRequest((StepRequest) req);
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> l) {
    if (l == null)
      return;
    for (EventRequest r : l) {
      deleteEventRequest(r);
    }
  }

  static class RequestInfo {
    List<String> classExclusionFilters = new ArrayList<String>();

    void addClassExclusionFilter(String pattern) {
      classExclusionFilters.add(pattern);
    }
  }

  private RequestInfo getRequestInfo(StepRequest req) {
    return requestInfo.get(req);
  }

  private RequestInfo getOrCreateRequestInfo(StepRequest req) {
    RequestInfo ri = requestInfo.get(req);
    if (ri == null) {
      ri = new RequestInfo();
      requestInfo.put(req, ri);
    }
    return ri;
  }

  public void addClassExclusionFilter(StepRequest req, String pattern) {
    RequestInfo ri = getOrCreateRequestInfo(req);
    if (ri != null) {
      ri.addClassExclusionFilter(pattern);
    }
  }

}
