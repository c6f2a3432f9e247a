/*
 * Mirrors the class-prepare requests a debugger client creates. Filters, suspend policy and
 * enablement set on them are buffered per request in a RequestInfo and replayed onto extra
 * requests this manager submits to the underlying VM. A client request must first be registered
 * through createClassPrepareRequest; until then every mutator finds no RequestInfo and does
 * nothing. A plain class filter spawns an extra VM request for derived classes, while a wildcard
 * filter is kept in the RequestInfo and copied to its extra requests. The originalRequest map
 * links each extra request back to its client request, and deletion tears down both.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * To replace classFilter-based ClassPrepareRequests with wildcard ones we cannot just substitute the classFilter
 * pattern, we need to create a new request, because there may be filters and suspend policy set on the original request.
 */
public class RebelClassPrepareManager {

  private static final Logger log = Logger.getLogger("classprepare");

  private final JRVirtualMachine vm;

  // The filters set on requests are buffered in RequestInfo and applied, when (temporary) requests submitted to the VM
  // are created.
  private Map<ClassPrepareRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<ClassPrepareRequest, RequestInfo>());

  /**
   * Maps each VM request created by addRequest to the client request it serves; its keys are how
   * filterOurClassPrepareRequest tells internal requests apart.
   */
  private Map<ClassPrepareRequest, ClassPrepareRequest> originalRequest = Collections.synchronizedMap(new HashMap<ClassPrepareRequest, ClassPrepareRequest>());

  /**
   * Client requests that received a class filter starting or ending with "*"; an entry is dropped
   * when its request is deleted.
   */
  private Set<ClassPrepareRequest> wildcardRequest = Collections.synchronizedSet(new HashSet<ClassPrepareRequest>());

  public RebelClassPrepareManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Create a RequestInfo for the given request.
   */
  public void createClassPrepareRequest(ClassPrepareRequest req) {
    // requests are only tracked when breakpoints are handled
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }
    RequestInfo ri = new RequestInfo();
    requestInfo.put(req, ri);
    // no requests for the moment, waiting for filters to be collected
  }

  public EventRequest originalClassPrepareRequest(EventRequest req) {
    // Returns the client request behind an internal one, or null for any request this manager did
    // not create.
    return originalRequest.get(req);
  }

  public boolean isWildcardRequest(EventRequest req) {
    return wildcardRequest.contains(req);
  }

  private void deleteClassPrepareRequest(ClassPrepareRequest req) {
    // Removing the entry first makes later filter or enable calls on this request no-ops, since
    // they all look it up here.
    RequestInfo ri = requestInfo.remove(req);
    if (ri == null) {
      return;
    }

    // Each internal request is deleted from the VM and unlinked from its client request.
    for (ClassPrepareRequest r : ri.ourRequests) {
      vm.underlying().eventRequestManager().deleteEventRequest(r);
      originalRequest.remove(r);
    }

    wildcardRequest.remove(req);
  }

  public List<ClassPrepareRequest> filterOurClassPrepareRequest(List<ClassPrepareRequest> requests) {
    List<ClassPrepareRequest> result = new ArrayList<ClassPrepareRequest>();
    for (ClassPrepareRequest cpr : requests) {
      // Keeps only requests not created by addRequest, preserving the input order.
      if (!originalRequest.containsKey(cpr)) {
        result.add(cpr);
      }
    }
    return result;
  }

  /**
   * This may happen later than e.g. disable() or addClassFilter() had been called
   */
  public void deleteEventRequest(EventRequest er) {
    if (er instanceof ClassPrepareRequest) {
      deleteClassPrepareRequest((ClassPrepareRequest) er);
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    if (requests == null) {
      return;
    }

    for (EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }

  public void addClassExclusionFilter(ClassPrepareRequest req, String classPattern) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addClassExclusionFilter(classPattern);
    }
  }

  public void addClassFilter(ClassPrepareRequest req, ReferenceType rt) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addClassFilter(rt);
    }
  }

  public void addClassFilter(ClassPrepareRequest req, String classPattern) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      // Only a leading or trailing star counts as a wildcard: "com.foo.*" is buffered and pushed
      // to existing internal requests, while "com.foo.Bar" spawns a new VM request filtered on
      // "com.foo.Bar$$M$*" and is not buffered for later requests.
      if(classPattern.startsWith("*") || classPattern.endsWith("*")) {
        ri.addClassFilter(classPattern);
        wildcardRequest.add(req);
      }
      else {
        // an additional request matching "<ident>$$M$*" classes derived from the given class
        addRequest(ri, req, classPattern + "$$M$" + "*");
      }
      // Both branches register the pattern as the client gave it, not the derived one.
      VSCodeDebugIntegrationProvider.get().registerClassPrepareRequest(req, classPattern);
    }
  }

  private void addRequest(RequestInfo ri, ClassPrepareRequest req, String classPattern) {
    // RequestInfo.addRequest gives the new request every filter buffered so far, the suspend
    // policy and the enabled flag before the derived pattern is added below.
    ClassPrepareRequest newReq = vm.underlying().eventRequestManager().createClassPrepareRequest();
    ri.addRequest(newReq);
    originalRequest.put(newReq, req);
    newReq.addClassFilter(classPattern);
    // Set only once an internal request exists, which lets later setEnabled calls reach the VM
    // requests.
    ri.mayEnable();
    if(log.isEnabled()) {
      log.log("submit additional request for " + classPattern);
    }
  }

  public void addSourceNameFilter(ClassPrepareRequest req, String sourceNamePattern) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addSourceNameFilter(sourceNamePattern);
    }
  }

  public void disable(ClassPrepareRequest req) {
    setEnabled(req, false);
  }

  public void enable(ClassPrepareRequest req) {
    setEnabled(req, true);
  }

  public void setEnabled(ClassPrepareRequest req, boolean val) {
    // Untracked requests are ignored; for tracked ones the flag is stored even when no internal
    // request exists yet.
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setEnabled(val);
    }
  }

  public void setSuspendPolicy(ClassPrepareRequest req, int policy) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  private RequestInfo getRequestInfo(ClassPrepareRequest req) {
    return requestInfo.get(req);
  }

  /**
   * Per-client-request buffer: every filter call is both recorded and applied to the internal
   * requests already created, so requests created earlier and later end up with the same buffered
   * filters.
   */
  static class RequestInfo {

    List<String> classExclusionFilters = new ArrayList<String>(1);
    List<String> classFilters = new ArrayList<String>(1);
    List<ReferenceType> classTypeFilters = new ArrayList<ReferenceType>(1);
    List<String> sourceNamePatternFilters = new ArrayList<String>(1);
    boolean enabled = false;
    boolean mayEnable = false;
    /**
     * Until setSuspendPolicy is called, new internal requests get SUSPEND_ALL.
     */
    int suspendPolicy = EventRequest.SUSPEND_ALL;

    List<ClassPrepareRequest> ourRequests = new ArrayList<ClassPrepareRequest>(1);

    public void addClassExclusionFilter(String classPattern) {
      classExclusionFilters.add(classPattern);
      for (ClassPrepareRequest req : ourRequests) {
        req.addClassExclusionFilter(classPattern);
      }
    }

    public void addClassFilter(String classPattern) {
      classFilters.add(classPattern);
      for (ClassPrepareRequest req : ourRequests) {
        req.addClassFilter(classPattern);
      }
    }

    public void addClassFilter(ReferenceType rt) {
      classTypeFilters.add(rt);
      for (ClassPrepareRequest req : ourRequests) {
        req.addClassFilter(rt);
      }
    }

    public void addSourceNameFilter(String sourceNamePattern) {
      sourceNamePatternFilters.add(sourceNamePattern);
      for (ClassPrepareRequest req : ourRequests) {
        req.addSourceNameFilter(sourceNamePattern);
      }
    }

    public void setEnabled(boolean val) {
      enabled = val;
      // Before mayEnable is set the value is only remembered, and addRequest applies it.
      if (!mayEnable) {
        return;
      }
      for (ClassPrepareRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }

    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (ClassPrepareRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    /**
     * Replays the buffered state in this order: exclusions, class patterns, reference types,
     * source names, then suspend policy, with enabling last.
     */
    public void addRequest(ClassPrepareRequest req) {
      ourRequests.add(req);
      for (String s : classExclusionFilters) {
        req.addClassExclusionFilter(s);
      }
      for (String s : classFilters) {
        req.addClassFilter(s);
      }
      for (ReferenceType rt : classTypeFilters) {
        req.addClassFilter(rt);
      }
      for (String s : sourceNamePatternFilters) {
        req.addSourceNameFilter(s);
      }
      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }

    void mayEnable() {
      mayEnable = true;
    }
  }

}
