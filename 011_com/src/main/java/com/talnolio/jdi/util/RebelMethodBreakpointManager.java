package com.talnolio.jdi.util;

import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.event.FakeMethodEntryEvent;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Method entry and exit requests of the IDE that are filtered to a class also get a request of the wrapper for
 * the class's reloaded versions ("Foo$$M$*"), whose events are reported as events of the IDE's request. When
 * {@link Configuration#fakeMethodEntryEvents()} is on, the methods of a new version also get breakpoints on their
 * first lines that are reported as method entry events.
 */
public class RebelMethodBreakpointManager {

  private static final Logger log = Logger.getLogger("methodbreakpoint");

  private final JRVirtualMachine vm;

  private final Map<EventRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<EventRequest, RequestInfo>());
  // our request -> the original request it was created for
  private final Map<EventRequest, EventRequest> originalRequest = Collections.synchronizedMap(new HashMap<EventRequest, EventRequest>());
  // our breakpoint -> the method entry request whose entry event it fakes
  private final Map<EventRequest, MethodEntryRequest> fakeEntryRequest = Collections.synchronizedMap(new HashMap<EventRequest, MethodEntryRequest>());

  public RebelMethodBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  private EventRequestManager erm() {
    return vm.underlying().eventRequestManager();
  }

  public void createRequest(EventRequest req) {
    if (Configuration.getInstance().handleBreakpoints()) {
      requestInfo.put(req, new RequestInfo());
    }
  }

  public EventRequest findOriginalRequest(EventRequest req) {
    EventRequest r = originalRequest.get(req);
    return r != null ? r : fakeEntryRequest.get(req);
  }

  public Event handleFakeBreakpointEvent(BreakpointEvent e) {
    MethodEntryRequest req = fakeEntryRequest.get(e.request());
    return req == null ? e : new FakeMethodEntryEvent(vm, req, e);
  }

  public void rebelClassPrepared(ReferenceType proxyType, ReferenceType verType) {
    if (!Configuration.getInstance().fakeMethodEntryEvents() || !RebelConventions.isVersionedClassName(verType.name())) {
      return;
    }
    synchronized (requestInfo) {
      for (Map.Entry<EventRequest, RequestInfo> e : requestInfo.entrySet()) {
        if (e.getKey() instanceof MethodEntryRequest && e.getValue().matches(proxyType.name())) {
          for (Method m : verType.methods()) {
            Location l = m.location();
            if (l == null || RebelConventions.isRebelMethodName(m.name())) {
              continue;
            }
            BreakpointRequest br = erm().createBreakpointRequest(l);
            for (ThreadReference t : e.getValue().threads) {
              br.addThreadFilter(t);
            }
            for (Integer c : e.getValue().counts) {
              br.addCountFilter(c);
            }
            br.setSuspendPolicy(e.getKey().suspendPolicy());
            fakeEntryRequest.put(br, (MethodEntryRequest) e.getKey());
            e.getValue().fakes.add(br);
            br.setEnabled(e.getValue().enabled);
          }
        }
      }
    }
  }

  public void deleteEventRequest(EventRequest req) {
    RequestInfo ri = requestInfo.remove(req);
    if (ri == null) {
      return;
    }
    for (EventRequest r : ri.all()) {
      erm().deleteEventRequest(r);
      originalRequest.remove(r);
      fakeEntryRequest.remove(r);
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    for (EventRequest r : requests) {
      deleteEventRequest(r);
    }
  }

  public void addClassFilter(EventRequest req, String classPattern) {
    RequestInfo ri = requestInfo.get(req);
    if (ri != null) {
      ri.patterns.add(classPattern);
      if (!classPattern.startsWith("*") && !classPattern.endsWith("*")) {
        addRequest(ri, req, classPattern + RebelConstants.VERSIONED_NAME_INSERT + "*");
      }
    }
  }

  public void addClassFilter(EventRequest req, ReferenceType rt) {
    RequestInfo ri = requestInfo.get(req);
    if (ri != null) {
      ri.patterns.add(rt.name());
      addRequest(ri, req, rt.name() + RebelConstants.VERSIONED_NAME_INSERT + "*");
    }
  }

  private void addRequest(RequestInfo ri, EventRequest req, String classPattern) {
    EventRequest r;
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequest entry = erm().createMethodEntryRequest();
      entry.addClassFilter(classPattern);
      for (String p : ri.exclusions) {
        entry.addClassExclusionFilter(p);
      }
      for (ThreadReference t : ri.threads) {
        entry.addThreadFilter(t);
      }
      r = entry;
    } else {
      MethodExitRequest exit = erm().createMethodExitRequest();
      exit.addClassFilter(classPattern);
      for (String p : ri.exclusions) {
        exit.addClassExclusionFilter(p);
      }
      for (ThreadReference t : ri.threads) {
        exit.addThreadFilter(t);
      }
      r = exit;
    }
    for (Integer c : ri.counts) {
      r.addCountFilter(c);
    }
    r.setSuspendPolicy(req.suspendPolicy());
    r.setEnabled(ri.enabled);
    ri.ours.add(r);
    originalRequest.put(r, req);
    if (log.isEnabled()) {
      log.log("submit additional request for " + classPattern);
    }
  }

  public void addClassExclusionFilter(EventRequest req, String classPattern) {
    RequestInfo ri = requestInfo.get(req);
    if (ri != null) {
      ri.exclusions.add(classPattern);
      for (EventRequest r : ri.ours) {
        if (r instanceof MethodEntryRequest) {
          ((MethodEntryRequest) r).addClassExclusionFilter(classPattern);
        } else {
          ((MethodExitRequest) r).addClassExclusionFilter(classPattern);
        }
      }
    }
  }

  /**
   * Instances are not filtered on: the methods of a versioned class are static and have no instance.
   */
  public void addInstanceFilter(EventRequest req, ObjectReference instance) {
  }

  public void addThreadFilter(EventRequest req, ThreadReference thread) {
    RequestInfo ri = requestInfo.get(req);
    if (ri != null) {
      ri.threads.add(thread);
      for (EventRequest r : ri.ours) {
        if (r instanceof MethodEntryRequest) {
          ((MethodEntryRequest) r).addThreadFilter(thread);
        } else {
          ((MethodExitRequest) r).addThreadFilter(thread);
        }
      }
    }
  }

  public void addCountFilter(EventRequest req, int count) {
    RequestInfo ri = requestInfo.get(req);
    if (ri != null) {
      ri.counts.add(count);
      for (EventRequest r : ri.ours) {
        r.addCountFilter(count);
      }
    }
  }

  public void disable(EventRequest req) {
    setEnabled(req, false);
  }

  public boolean enable(EventRequest req) {
    return setEnabled(req, true);
  }

  /**
   * @return whether the IDE's request itself is to be set too
   */
  public boolean setEnabled(EventRequest req, boolean enable) {
    RequestInfo ri = requestInfo.get(req);
    if (ri != null) {
      ri.enabled = enable;
      for (EventRequest r : ri.all()) {
        r.setEnabled(enable);
      }
    }
    return true;
  }

  public void setSuspendPolicy(EventRequest req, int policy) {
    RequestInfo ri = requestInfo.get(req);
    if (ri != null) {
      for (EventRequest r : ri.all()) {
        r.setSuspendPolicy(policy);
      }
    }
  }

  static class RequestInfo {
    final List<String> patterns = new ArrayList<String>(1);
    final List<String> exclusions = new ArrayList<String>(1);
    final List<ThreadReference> threads = new ArrayList<ThreadReference>(1);
    final List<Integer> counts = new ArrayList<Integer>(1);
    final List<EventRequest> ours = new ArrayList<EventRequest>(1);
    final List<EventRequest> fakes = new ArrayList<EventRequest>(1);
    boolean enabled;

    List<EventRequest> all() {
      List<EventRequest> all = new ArrayList<EventRequest>(ours);
      all.addAll(fakes);
      return all;
    }

    boolean matches(String className) {
      for (String p : patterns) {
        if (p.equals(className) || (p.endsWith("*") && className.startsWith(p.substring(0, p.length() - 1)))
            || (p.startsWith("*") && className.endsWith(p.substring(1)))) {
          return true;
        }
      }
      return false;
    }
  }
}
