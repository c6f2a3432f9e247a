/*
 * Tracks debugger breakpoint requests on selected types and, when resubmitBreakpoints runs for a
 * type, replaces them with fresh requests at every location of the same source line;
 * rebelClassPrepared triggers that for accessor classes. Each tracked request owns a RequestInfo
 * that records its filters, enabled flag and suspend policy plus the replacements made for it, so
 * later settings reach existing and future replacements alike. originalRequest maps each
 * replacement back to its tracked request, and requestsByType groups tracked requests by declaring
 * type. deleteAll clears the maps without deleting anything in the VM.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebelBreakpointManager {

  private static final Logger log = Logger.getLogger("breakpoint");

  private final JRVirtualMachine vm;

  /**
   * Tracked request mapped to its settings and replacements; the filter, enable and suspend-policy
   * methods do nothing for requests missing here.
   */
  private Map<BreakpointRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<BreakpointRequest, RequestInfo>());
  // our request -> the original request it was created for
  private Map<BreakpointRequest, BreakpointRequest> originalRequest = Collections.synchronizedMap(new HashMap<BreakpointRequest, BreakpointRequest>());
  // type -> breakpoints
  private Map<ReferenceType, Collection<BreakpointRequest>> requestsByType = Collections.synchronizedMap(
      new HashMap<ReferenceType, Collection<BreakpointRequest>>());

  public RebelBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Records the request for later resubmission; nothing is created in the VM here.
   */
  public void createBreakpointRequest(BreakpointRequest request) {
    if (!Configuration.getInstance().handleBreakpoints())
      return;
    Location location = request.location();
    ReferenceType type = location.declaringType();
    boolean reloadable = vm.isReloadableType(type);
    if (log.isEnabled()) {
      log.log("create " + location + " " + type.name() + "#" + location.method().name() + " " + reloadable);
    }

    // Outside griffin mode a type is tracked when the vm reports it reloadable; in griffin mode it
    // is tracked when its name is not a versioned class name, whatever reloadable says.
    if ((reloadable && !vm.isGriffin()) || (!RebelConventions.isVersionedClassName(type.name()) && vm.isGriffin())) {
      // track only reloadable classes
      requestInfo.put(request, new RequestInfo());
      // The get-then-put must be atomic so two requests on a new type share one list; the
      // synchronized map locks on itself, so this block also excludes its own methods.
      synchronized (requestsByType) {
        Collection<BreakpointRequest> requests = requestsByType.get(type);
        if (requests == null) {
          requests = new ArrayList<BreakpointRequest>(1);
          requestsByType.put(type, requests);
        }
        requests.add(request);
      }
    }
  }

  public void rebelClassPrepared(ReferenceType ref, ReferenceType accessorType) {
    if (!Configuration.getInstance().handleBreakpoints())
      return;
    // is the dreaded accessor class?
    if (!vm.isGriffin() && !vm.isReloading() && RebelConventions.isAccessorClassName(accessorType.name())) {
      // check if had pending breakpoints on the corresponding real class
      if (vm.isRedefineableType(ref))
        resubmitBreakpoints(ref);
    }
  }

  /**
   * Uses two passes so every old request in the type is deleted before any replacement is created:
   * the first deletes each tracked request and its earlier replacements from the VM and empties
   * ourRequests, the second recreates replacements for requests whose isEnabled is true. Tracked
   * requests stay in all three maps, because their locations are still read.
   */
  public void resubmitBreakpoints(ReferenceType ref) {
    Collection<BreakpointRequest> requests = requestsByType.get(ref);
    if (requests == null) {
      return;
    }
    // 1st delete previous breakpoints in that class (ours)
    for (BreakpointRequest request : requests) {
      delete(request);
      RequestInfo requestInfos = getRequestInfo(request);
      if (requestInfos != null) {
        // delete previous requests (for classes on the same line)
        for (BreakpointRequest r : requestInfos.ourRequests) {
          delete(r);
        }
        requestInfos.ourRequests.clear();
      }
    }
    // 2nd resubmit all
    for (BreakpointRequest request : requests) {
      RequestInfo requestInfos = getRequestInfo(request);
      if (requestInfos != null && request.isEnabled()) {
        recreateBreakpoint(request, requestInfos);
      }
    }
  }

  /**
   * An InternalException from the VM is ignored so a loop over many requests is not cut short.
   */
  private void delete(BreakpointRequest request) {
    try {
      vm.underlying().eventRequestManager().deleteEventRequest(request);
    } catch (com.sun.jdi.InternalException e) {
      // ignore
    }
  }

  /**
   * Creates one replacement per location that locationsOfLine returns for the tracked line in the
   * declaring type; a line with two locations gets two replacements, each given the stored
   * settings by addRequest and mapped back in originalRequest. A type without line information
   * throws AbsentInformationException and gets none.
   */
  private void recreateBreakpoint(BreakpointRequest request, RequestInfo requestInfo) {

    Location location = request.location();
    try {
      for (Location l : location.declaringType().locationsOfLine(location.lineNumber())) {
        BreakpointRequest r = vm.underlying().eventRequestManager().createBreakpointRequest(l);

        requestInfo.addRequest(r);

        originalRequest.put(r, request);
        if (log.isEnabled()) {
          log.log("resubmit " + location + " " + location.declaringType().name() + "#" + location.method().name());
        }
      }
    } catch (AbsentInformationException e) {
    }

  }

  /**
   * Returns null for anything that is not a current replacement, tracked requests included.
   */
  public EventRequest originalBreakpointRequest(EventRequest r) {
    return originalRequest.get(r);
  }

  /**
   * Untracked requests return at once; for a tracked one, its replacements leave the VM and
   * originalRequest, then it leaves the first type list holding it, and a list left empty stays in
   * requestsByType.
   */
  private void deleteBreakpointRequest(BreakpointRequest request) {
    RequestInfo info = requestInfo.remove(request);
    if (info == null)
      return;
    if (log.isEnabled()) {
      Location location = request.location();
      ReferenceType type = location.declaringType();
      log.log("delete request " + location + " " + type.name() + "#" + location.method().name());
    }
    for (BreakpointRequest r : info.ourRequests) {
      try {
        vm.underlying().eventRequestManager().deleteEventRequest(r);
      } catch (com.sun.jdi.InternalException e) {
        // ignore
      }
      originalRequest.remove(r);
    }
    // remove the request from the first type list that holds it
    for (Collection<BreakpointRequest> requests : requestsByType.values()) {
      if (requests.remove(request)) {
        break;
      }
    }

  }

  public void deleteAll() {
    requestInfo.clear();
    originalRequest.clear();
    requestsByType.clear();
  }

  public void deleteEventRequest(EventRequest request) {
    if (request instanceof BreakpointRequest) {
      deleteBreakpointRequest((BreakpointRequest) request);
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    if (requests == null)
      return;
    for (EventRequest request : requests) {
      deleteEventRequest(request);
    }
  }

  /**
   * Like the setters below, this stores the setting in the request's RequestInfo and applies it to
   * current replacements.
   */
  public void addInstanceFilter(BreakpointRequest request, ObjectReference ref) {
    RequestInfo requestInfos = getRequestInfo(request);
    if (requestInfos != null)
      requestInfos.addInstanceFilter(ref);
  }

  public void addThreadFilter(BreakpointRequest request, ThreadReference thread) {
    RequestInfo requestInfos = getRequestInfo(request);
    if (requestInfos != null)
      requestInfos.addThreadFilter(thread);
  }

  public void addCountFilter(BreakpointRequest request, int count) {
    RequestInfo requestInfos = getRequestInfo(request);
    if (requestInfos != null)
      requestInfos.addCountFilter(count);
  }

  public void disable(BreakpointRequest request) {
    setEnabled(request, false);
  }

  public void enable(BreakpointRequest request) {
    setEnabled(request, true);
  }

  public void setEnabled(BreakpointRequest request, boolean enable) {
    RequestInfo requestInfos = getRequestInfo(request);
    if (requestInfos != null)
      requestInfos.setEnabled(enable);
  }

  public void setSuspendPolicy(BreakpointRequest request, int suspendPolicy) {
    RequestInfo requestInfos = getRequestInfo(request);
    if (requestInfos != null)
      requestInfos.setSuspendPolicy(suspendPolicy);
  }

  private RequestInfo getRequestInfo(BreakpointRequest request) {
    return requestInfo.get(request);
  }

  /**
   * Holds the settings given for one tracked request so each replacement created later can be
   * given them; every setter both stores its value and pushes it to the requests already in
   * ourRequests.
   */
  static class RequestInfo {

    List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
    List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
    List<Integer> countFilters = new ArrayList<Integer>(1);
    boolean enabled = false;
    int suspendPolicy;
    List<BreakpointRequest> ourRequests = new ArrayList<BreakpointRequest>(1);

    public void addInstanceFilter(ObjectReference ref) {
      instanceFilters.add(ref);
      for (BreakpointRequest request : ourRequests) {
        request.addInstanceFilter(ref);
      }
    }

    public void addThreadFilter(ThreadReference ref) {
      threadFilters.add(ref);
      for (BreakpointRequest request : ourRequests) {
        request.addThreadFilter(ref);
      }
    }

    public void addCountFilter(int count) {
      countFilters.add(count);
      for (BreakpointRequest request : ourRequests) {
        request.addCountFilter(count);
      }
    }

    public void setEnabled(boolean value) {
      enabled = value;
      for (BreakpointRequest request : ourRequests) {
        request.setEnabled(value);
      }
    }

    public void setSuspendPolicy(int suspendPolicy) {
      this.suspendPolicy = suspendPolicy;
      for (BreakpointRequest request : ourRequests) {
        request.setSuspendPolicy(suspendPolicy);
      }
    }

    /**
     * Filters and suspend policy are set before setEnabled because JDI rejects those changes on an
     * enabled request; enabling last keeps the new request valid.
     */
    public void addRequest(BreakpointRequest request) {
      ourRequests.add(request);
      // apply the stored filters and settings to the new request
      for (ObjectReference r : instanceFilters) {
        request.addInstanceFilter(r);
      }
      for (ThreadReference r : threadFilters) {
        request.addThreadFilter(r);
      }
      for (Integer r : countFilters) {
        request.addCountFilter(r);
      }
      request.setSuspendPolicy(suspendPolicy);
      request.setEnabled(enabled);
    }
  }

}
