/*
 * Filters the event sets that JDI delivers from the debugged VM, so that events caused by the
 * reloading agent's own classes, threads and helper requests are handled internally and hidden
 * from the debugger front end. Helper requests are kept in a shared map from request to
 * RequestHandler. handleEvents sorts each batch by handler priority, runs each event through
 * handleEvent, and folds the per-event EventStatus values into one decision: swallow the whole set
 * or return the visible events. The constructor first checks for the agent's integration class,
 * then arms the debugger trap, which in turn sets up retransformation tracking.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned by one JRVirtualMachine; every helper request it creates is put into ourRequests before it
 * is enabled, so that any event from that request finds its handler.
 */
public class RebelEventManager {

  /**
   * Constants are ordered by strength. A batch starts at REBEL_MAY_RESUME and can only move up the
   * list.
   */
  static enum EventStatus {
    REBEL_MAY_RESUME, NOT_REBEL, REBEL_RESUME;
    /**
     * Keeps whichever status has the higher ordinal. For example, MAY_RESUME folded with NOT_REBEL
     * gives NOT_REBEL, and folding REBEL_RESUME into that gives REBEL_RESUME, which nothing can
     * undo.
     */
    EventStatus newStatus(EventStatus current) {
      return ordinal() > current.ordinal() ? this : current;
    }
  }

  /**
   * Callback bound to one helper request; the result of handle feeds the batch status, and a
   * higher priority means the event is handled earlier in the batch.
   */
  static interface RequestHandler {
    EventStatus handle(Event event);
    int priority();
  }

  private static final Logger log = Logger.getLogger("eventmgr");

  private static final String DEBUGGER_INTEGRATION_CLASS = "com.talnolio.javarebel.DebuggerIntegrationFactory";

  // extra requests, jrebel's or jdwp agent's
  private final Map<EventRequest, RequestHandler> ourRequests =
      Collections.synchronizedMap(new HashMap<EventRequest, RequestHandler>(1));

  // JR of IL virtual machine
  private final JRVirtualMachine vm;

  // IL virtual machine
  private final VirtualMachine underlyingVm;
  
  /**
   * Stays null when Configuration forbids calling the runtime; otherwise it holds the one-shot
   * prepare watcher that both trap installation paths remove.
   */
  private DebuggerIntegrationLoadedHandler debuggerIntegrationLoadedHandler;

  public RebelEventManager(JRVirtualMachine vm) {
    this.vm = vm;
    this.underlyingVm = vm.underlying();
    // Presence detection runs before the trap is armed; both only register requests or read loaded
    // classes.
    detectRebelPresent();
    installDebuggerTrap();
  }

  /**
   * Returns the events the debugger should see. An empty list means the set was consumed, and
   * afterEventProcessing(true) is then told to resume it.
   */
  public List<Event> handleEvents(JRSuspendStrategy suspendStrategy, List<Event> allEvents) {
    try {
      suspendStrategy.beforeEventProcessing();
      EventStatus status = EventStatus.REBEL_MAY_RESUME;
      List<Event> exposedEvents = new ArrayList<Event>();
      for (Event e : sortedEvents(allEvents)) {
        EventStatus es = handleEvent(e);
        // Only NOT_REBEL events are exposed; events that a handler consumed are dropped even if
        // the set is later shown.
        if (es == EventStatus.NOT_REBEL) {
          exposedEvents.add(e);
        }
        status = status.newStatus(es);
      }

      // A single REBEL_RESUME hides the whole set, including any visible events in it, because the
      // set is resumed as one unit.
      if (status == EventStatus.REBEL_RESUME || exposedEvents.isEmpty()) {
        suspendStrategy.afterEventProcessing(true);
        return new ArrayList<Event>();
      } else {
        suspendStrategy.afterEventProcessing(false);
        exposedEvents = handleFakeBreakpoints(exposedEvents);
        return exposedEvents;
      }
    } catch (VMDisconnectedException disconnect) {
      log.log("got VMDisconnectedException");
      detach();
      return allEvents;
    } catch (Exception e) {
      log.log("got exception while handling events");
      log.error(e);
      e.printStackTrace();
      return allEvents;
    }
  }

  /**
   * Keeps the order and length of the list, replacing each breakpoint event with whatever the
   * method breakpoint manager maps it to.
   */
  private List<Event> handleFakeBreakpoints(List<Event> allEvents) {
    List<Event> result = new ArrayList<Event>();
    for (Event e : allEvents) {
      if (e instanceof BreakpointEvent) {
        result.add(vm.methodBreakpointManager().handleFakeBreakpointEvent((BreakpointEvent)e));
      } else {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * Works on a copy, so the caller's list is left in its order. Events with a registered handler
   * come first, ordered by descending priority: a class-prepared handler (100) runs before a
   * retransformation handler (50), which runs before the trap and loader handlers (0).
   * Unregistered events come last, and ties are ordered by hash code.
   */
  private List<Event> sortedEvents(List<Event> allEvents) {
    List<Event> sortedCopy = new ArrayList<Event>(allEvents);
    Collections.sort(sortedCopy, new Comparator<Event>() {
      @Override
      public int compare(Event o1, Event o2) {
        RequestHandler rh1 = ourRequests.get(o1.request());
        RequestHandler rh2 = ourRequests.get(o2.request());
        if (rh1 == null && rh2 == null) {
          return o1.hashCode() - o2.hashCode();
        } else if (rh1 == null) {
          return 1;
        } else if (rh2 == null) {
          return -1;
        } else {
          if (rh1.priority() != rh2.priority()) {
            // Reversed subtraction gives descending order; for example, 100 against 50 yields -50,
            // so the priority-100 event sorts first.
            return rh2.priority() - rh1.priority();
          } else {
            return o1.hashCode() - o2.hashCode();
          }
        }
      }
    });
    return sortedCopy;
  }

  private void logEventDetails(Event e) {
    // Skips all the remote JDI calls below when logging is off.
    if (!log.isEnabled()) return;
    try {
    if (e instanceof ClassPrepareEvent) {
      ClassPrepareEvent cpe = (ClassPrepareEvent) e;
      log.log("ClassPrepareEvent "+cpe.thread().name()+" "+cpe+" "+cpe.referenceType().name());
    } else if (e instanceof BreakpointEvent) {
      // breakpoint events
      BreakpointEvent be = (BreakpointEvent) e;
      log.log("BreakpointEvent "+be.thread().name()+" "+be+" "+be.location()+"  "+be.request().suspendPolicy());
    } else if (e instanceof ThreadDeathEvent) {
      ThreadDeathEvent te = (ThreadDeathEvent) e;
      log.log("ThreadDeathEvent "+te.thread().name()+" "+te+" "+te.request().suspendPolicy());
    } else if (e instanceof ExceptionEvent) {
      ExceptionEvent ee = (ExceptionEvent) e;
      log.log("ExceptionEvent "+ee.thread().name()+" "+ee+" "+ee.exception().referenceType().name()+" "+ee.request().suspendPolicy());
    } else if (e instanceof MethodEntryEvent) {
      MethodEntryEvent me = (MethodEntryEvent) e;
      log.log("MethodEntryEvent "+me.location()+" "+me.method()+" in thread "+me.thread().name());
    } else if (e instanceof MethodExitEvent) {
      MethodExitEvent me = (MethodExitEvent) e;
      log.log("MethodExitEvent "+me.location()+" "+me.method()+" in thread "+me.thread().name());
    } else if (e instanceof StepEvent){
      // step event
      StepEvent se = (StepEvent) e;
      StepRequest request = (StepRequest)se.request();
      String depth = request.depth() == StepRequest.STEP_INTO ? "STEP_INTO" : request.depth() == StepRequest.STEP_OVER ? "STEP_OVER" : "STEP_OUT";
      String size = request.size() == StepRequest.STEP_MIN ? "STEP_MIN" : "STEP_LINE";
      log.log("StepEvent depth="+depth+" size="+size+" @ "+se.location()+" in thread "+se.thread().name());
    } else {
      log.log("event "+e);
    }}catch(Exception ex){ log.log("got exception while logging event"); log.error(ex); }
  }

  /**
   * Checks run in a fixed order and the first match decides the status. A registered helper
   * request wins over every convention-based check, and anything unmatched is NOT_REBEL.
   */
  private EventStatus handleEvent(Event e) {
    logEventDetails(e);
    RequestHandler rh = ourRequests.get(e.request());
    if (rh != null) {
      return rh.handle(e);
    }
    // method-entry/exit of rebel's wrapper method
    if (e instanceof MethodEntryEvent) {
      Method m = ((MethodEntryEvent)e).method();
      if (m != null && RebelConventions.isRebelMethodName(m.name())) {
        // may resume
        return EventStatus.REBEL_MAY_RESUME;
      }
    }
    if (e instanceof MethodExitEvent) {
      Method m = ((MethodExitEvent)e).method();
      if (m != null && RebelConventions.isRebelMethodName(m.name())) {
        // may resume
        return EventStatus.REBEL_MAY_RESUME;
      }
    }
    // step events consumed by the step manager are hidden
    if (e instanceof StepEvent) {
      // The step manager reports whether it consumed the step; unconsumed steps fall through to
      // the later checks and end up visible.
      if (vm.stepManager().handleStepEvent((StepEvent) e)) {
        return EventStatus.REBEL_RESUME;
      }
    }
    // record rebel's debugger thread
    if (e instanceof ThreadStartEvent) {
      ThreadStartEvent te = (ThreadStartEvent)e;
      try {
        ThreadReference tr = te.thread();
      // Recording the debugger thread does not return, so that thread's start event can still be
      // hidden by the hide-threads check below.
      if (VmUtil.isRebelDebuggerThread(tr)) {
        vm.setDebuggerThread(tr);
      } else if ("rebel-debugger-shutdown-thread".equals(tr.name())) {
        detach();
        return EventStatus.REBEL_RESUME;
      }
      } catch (ObjectCollectedException oce) {
      }
    }
    if (Configuration.getInstance().hideRebelThreads()) {
      if (e instanceof ThreadStartEvent) {
        ThreadStartEvent te = (ThreadStartEvent) e;
        if (VmUtil.isRebelThread(te.thread())) {
          return EventStatus.REBEL_RESUME;
        }
      } else if (e instanceof ThreadDeathEvent) {
        ThreadDeathEvent te = (ThreadDeathEvent) e;
        if (VmUtil.isRebelThread(te.thread())) {
          ThreadReference tr = te.thread();
          // Resuming until the count reaches zero releases every suspension held on the dying
          // agent thread, not only the one from this event; the thread lock keeps this loop from
          // interleaving with other suspend or resume calls made under the same lock.
          synchronized (vm.threadLock()) {
            while (tr.suspendCount() > 0) {
              tr.resume();
            }
          }
          return EventStatus.REBEL_RESUME;
        }
      }
    }
    if (Configuration.getInstance().hideRebelClasses() && e instanceof ClassPrepareEvent) {
      ClassPrepareEvent cpe = (ClassPrepareEvent) e;
      String name = cpe.referenceType().name();
      if (RebelConventions.isRebelClassName(name)) {
        // allow resume for all rebel classes, unless we want to see them
        if (vm.classPrepareManager().originalClassPrepareRequest(cpe.request()) == null
              && !vm.classPrepareManager().isWildcardRequest(cpe.request())
              || (RebelConventions.isAccessorClassName(name) && vm.isReloading())) {
          return EventStatus.REBEL_MAY_RESUME;
        } else {
          if (log.isEnabled()) {
            log.log("prepare additional "+name);
          }
        }
      }
    }
    return EventStatus.NOT_REBEL;
  }

  private void detach() {
    vm.detach();
  }

  /**
   * Removes the manager's own breakpoint requests, such as trap breakpoints, from a request list,
   * so that callers see only the debugger's own requests.
   */
  public List<BreakpointRequest> filterOurBreakpointRequest(List<BreakpointRequest> requests) {
    List<BreakpointRequest> result = new ArrayList<BreakpointRequest>();
    for (BreakpointRequest br : requests) {
      if (!ourRequests.containsKey(br)) {
        result.add(br);
      }
    }
    return result;
  }

  /**
   * Watches for the classes generated for rt whose names are rt's name followed by $$A$ or $$M$.
   * On Android the $$A$ watch is skipped when vm.isGriffin() holds.
   */
  public void monitorRebelClassPerpareEvents(ReferenceType rt) {
    if (!vm.isAndroid()) {
      monitorRebelClassPerpareEvents(rt, rt.name()+"$$A$" + "*");
      monitorRebelClassPerpareEvents(rt, rt.name()+"$$M$" + "*");
    } else {
      // on Android the accessors get their own request only without Griffin
      ClassPrepareRequest req = underlyingVm.eventRequestManager().createClassPrepareRequest();
      if (!vm.isGriffin()) {
        monitorRebelClassPerpareEvents(rt, rt.name()+"$$A$" + "*");
      }
      req.addClassFilter(rt.name()+"$$M$" + "*");
      req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
      ourRequests.put(req, new ClassPreparedHandler(rt));
      req.enable();
    }
  }


  /**
   * Each call adds one more request; nothing here removes it, so calling twice for the same type
   * registers a duplicate watch.
   */
  private void monitorRebelClassPerpareEvents(ReferenceType rt, String filter) {
    ClassPrepareRequest req = underlyingVm.eventRequestManager().createClassPrepareRequest();
    req.addClassFilter(filter);
    req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    ourRequests.put(req, new ClassPreparedHandler(rt));
    req.enable();
  }

  /**
   * Links a generated class back to the type it was generated for.
   */
  class ClassPreparedHandler implements RequestHandler {
    private final ReferenceType rt;

    ClassPreparedHandler(ReferenceType rt) {
      this.rt = rt;
    }

    @Override
    public EventStatus handle(Event e) {
      ClassPrepareEvent cpe = (ClassPrepareEvent)e;
      if (log.isEnabled()) {
        log.log("prepared "+cpe.referenceType().name()+" ("+rt.name()+")");
      }
      vm.rebelClassPrepared(rt, cpe.referenceType());
      // A MAY_RESUME result lets the prepare event be hidden unless some other event in the same
      // set is visible.
      return EventStatus.REBEL_MAY_RESUME;
    }

    @Override
    public int priority() { return 100; } // do it first
  }
  
  /**
   * Covers both orders: if the integration class is already loaded, presence is marked at once;
   * otherwise a prepare request marks it when the class loads.
   */
  private void detectRebelPresent() {
    List<ReferenceType> classes = vm.classesByName("org.zeroturnaround.javarebel.Integration");
    if (!classes.isEmpty()) {
      vm.rebelPresent();
    } else {
      ClassPrepareRequest req = underlyingVm.eventRequestManager().createClassPrepareRequest();
      req.addClassFilter("org.zeroturnaround.javarebel.Integration");
      req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
      ourRequests.put(req, new RebelClassLoadedHandler(req, underlyingVm.eventRequestManager()));
      req.enable();
    }
  }
  
  /**
   * One-shot handler: the first matching prepare event marks presence and deletes the request, so
   * later loads of the same class name produce no events.
   */
  class RebelClassLoadedHandler implements RequestHandler {
    ClassPrepareRequest req;
    EventRequestManager eventRequestManager;
    
    public RebelClassLoadedHandler(ClassPrepareRequest req, EventRequestManager manager) {
      this.req = req;
      this.eventRequestManager = manager;
    }
    
    @Override
    public EventStatus handle(Event e) {
      vm.rebelPresent();
      log.log("Removed RebelClassLoadedHandler");
      req.disable();
      eventRequestManager.deleteEventRequest(req);

      return EventStatus.REBEL_RESUME;
    }

    @Override
    public int priority() {
      return 0;
    }
  }

  /**
   * Registers the prepare watcher before scanning loaded classes, so the integration class is
   * caught whether it loads before or after the scan.
   */
  private void installDebuggerTrap() {
    if (!Configuration.getInstance().canCallRebelRuntime()) return;
    waitDebuggerIntegrationPrepare();
    findDebuggerIntegration();
  }

  private void waitDebuggerIntegrationPrepare() {
    ClassPrepareRequest req = underlyingVm.eventRequestManager().createClassPrepareRequest();
    req.addClassFilter(DEBUGGER_INTEGRATION_CLASS);
    req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    debuggerIntegrationLoadedHandler = new DebuggerIntegrationLoadedHandler(req, underlyingVm.eventRequestManager());
    ourRequests.put(req, debuggerIntegrationLoadedHandler);
    req.enable();
  }

  /**
   * Synchronized because it can run from the constructor scan and from the prepare handler. Each
   * method named trap gets a breakpoint at its first location, and vm.startAttach is called once
   * per breakpoint before that breakpoint is enabled.
   */
  private synchronized void installDebuggerTrap(ClassType rt) {
    List<Method> methods = rt.methodsByName("trap");
    for (Method m : methods) {
      Location loc = m.location();
      BreakpointRequest req = underlyingVm.eventRequestManager().createBreakpointRequest(loc);
      req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
      ourRequests.put(req, new DebuggerTrapHandler(rt));
      vm.startAttach();
      req.enable();
    }
    
    // Retransformation tracking is set up only after the Griffin check has run. Without
    // trapRetransformation methods or a useRetransformationTrap field, it falls back to watching
    // the preparation of classes that match $$RE$*.
    detectGriffin();
    if (vm.isGriffin()) {
      methods = rt.methodsByName("trapRetransformation");
      Field field = rt.fieldByName("useRetransformationTrap");
      
      if (methods.isEmpty() || field == null) {
        initRetransformationEvent();
      } else {
        try {
          initRetransformationTrap(rt, methods, field);
        } catch (InvalidTypeException e) {
          log.log("Retransformation trap method registered failed");
          log.error(e);
          retranfromationEventFallback(e);
        } catch (ClassNotLoadedException e) {
          retranfromationEventFallback(e);
        }
      }
    } else {
      log.log("No retransformation event listener registered");
    }
    
    // This runs on both install paths; the isActive guard makes the second removal a no-op.
    if (debuggerIntegrationLoadedHandler != null) {
      debuggerIntegrationLoadedHandler.removeHandlerEventRequest();
    }
  }

  private void retranfromationEventFallback(Exception e) {
    log.log("Retransformation trap method registered failed");
    log.error(e);
    initRetransformationEvent();
  }

  private void initRetransformationEvent() {
    ClassPrepareRequest req = underlyingVm.eventRequestManager().createClassPrepareRequest();
    req.addClassFilter("$$RE$*");
    req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    ourRequests.put(req, new GriffinRetransformedHandler());
    req.enable();
    log.log("Retransformation ClassPrepareEvent registered");
  }
  
  /**
   * Breakpoints are enabled first and the static field is set to true last. If setValue throws,
   * the breakpoints stay registered, and the caller's fallback adds the class-prepare watch as
   * well.
   */
  private void initRetransformationTrap(ClassType rt, List<Method> methods, Field field) throws InvalidTypeException, ClassNotLoadedException {
    for (Method m : methods) {
      Location loc = m.location();
      BreakpointRequest req = underlyingVm.eventRequestManager().createBreakpointRequest(loc);
      req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
      ourRequests.put(req, new GriffinRetransformedHandler());
      req.enable();
      log.log("Retransformation trap method registered");
    }
    rt.setValue(field, underlyingVm.mirrorOf(true));
  }
  
  /**
   * Sets the Griffin flag when any loaded java.lang.String class reports a superclass other than
   * java.lang.Object. A disconnect during the scan leaves the flag unchanged.
   */
  private void detectGriffin() {
    try {
      List<ReferenceType> types = underlyingVm.classesByName("java.lang.String");
      for (ReferenceType rt : types) {
        if (rt instanceof ClassType) {
          ClassType superclass = ((ClassType)rt).superclass();
          if (!superclass.name().equals(Object.class.getName())) {
            vm.setGriffin(true);
          }
        }
      }
    } catch (VMDisconnectedException ex) {
    }
  }

  /**
   * Handles both retransformation signals, class preparation and the trap breakpoint, and sends
   * them to vm.classRetransformed.
   */
  class GriffinRetransformedHandler implements RequestHandler {
    @Override
    public EventStatus handle(Event e) {
      if (e instanceof ClassPrepareEvent) {
        ClassPrepareEvent cpe = (ClassPrepareEvent) e;
        if (log.isEnabled()) {
          log.log("retransform "+cpe.referenceType().name());
        }
        vm.classRetransformed(cpe.referenceType());
      } else if (e instanceof BreakpointEvent) {
        BreakpointEvent be = (BreakpointEvent) e;
        try {
          // The event-thread suspend policy leaves the thread stopped, so frame(0) is readable.
          // The first argument of the trap method is read as a String holding the class name.
          String className = ((StringReference)be.thread().frame(0).getArgumentValues().iterator().next()).value();
          vm.classRetransformed(className);
          if (log.isEnabled()) {
            log.log("retransform "+className);
          }
        } catch (IncompatibleThreadStateException e1) {
          log.log("retransform failed with error:");
          log.error(e1);
        }
      } else {
        if (log.isEnabled()) {
          log.log("retransform of unknown Event type" + e.toString());
        }
      }
      return EventStatus.REBEL_MAY_RESUME;
    }

    @Override
    public int priority() {
      return 50;
    }
  }

  /**
   * Several classes can share the name when they come from different class loaders; a trap is
   * installed for each one whose name matches exactly.
   */
  private void findDebuggerIntegration() {
    try {
      List<ReferenceType> types = underlyingVm.classesByName(DEBUGGER_INTEGRATION_CLASS);
      for (ReferenceType rt : types) {
        if (DEBUGGER_INTEGRATION_CLASS.equals(rt.name())) {
          installDebuggerTrap((ClassType)rt);
        }
      }
    } catch (VMDisconnectedException ex) {
    }
  }

  /**
   * isActive makes request deletion happen only once, although both handle and installDebuggerTrap
   * call removeHandlerEventRequest.
   */
  class DebuggerIntegrationLoadedHandler implements RequestHandler {
    private final ClassPrepareRequest req;
    private final EventRequestManager eventRequestManager;
    private boolean isActive = true;
    
    public DebuggerIntegrationLoadedHandler(ClassPrepareRequest req, EventRequestManager eventRequestMgr) {
      this.req = req;
      this.eventRequestManager = eventRequestMgr;
    }
    
    @Override
    public EventStatus handle(Event e) {
      ClassPrepareEvent cpe = (ClassPrepareEvent)e;
      // Installing the trap already removes this request through the manager field, so the next
      // call only repeats a guarded no-op.
      installDebuggerTrap((ClassType)cpe.referenceType());
      removeHandlerEventRequest();
      return EventStatus.REBEL_RESUME;
    }

    private void removeHandlerEventRequest() {
      if (isActive) {
        isActive = false;
        req.disable();
        eventRequestManager.deleteEventRequest(req);
        log.log("Removed DebuggerIntegrationLoadedHandler");
      }
    }

    @Override
    public int priority() { return 0; }
  }

  class DebuggerTrapHandler implements RequestHandler {
    private final ClassType targetType;

    DebuggerTrapHandler(ClassType targetType) {
      this.targetType = targetType;
    }

    /**
     * Attaching runs on a separate thread named rebel-attach, so the event loop is not blocked.
     * The extra suspend on the trapped thread keeps it stopped after the event set's own
     * suspension is resumed.
     */
    @Override
    public EventStatus handle(Event e) {
      final BreakpointEvent be = (BreakpointEvent) e;
      final ThreadReference tr = be.thread();
      synchronized (vm.threadLock()) {
        new Thread(new Runnable() {
          @Override public void run() {
            try {
              DebuggerIntegration.tryAttach(vm, targetType, tr);
            } catch (Exception ex) {
              log.error(ex);
            }
          }
        }, "rebel-attach").start();
        tr.suspend();
        return EventStatus.REBEL_RESUME;
      }
    }

    @Override
    public int priority() { return 0; } // do it last
  }
}
