/*
 * Filters JDI event batches for JRVirtualMachine, keeping events meant for the debugger client
 * apart from events caused by this manager's own requests and by threads, classes and methods that
 * RebelConventions and VmUtil recognize. The constructor registers class-prepare requests and,
 * where configured, breakpoint traps, and stores each request with its RequestHandler in
 * ourRequests. handleEvents sorts each batch so events with handlers run first by priority, folds
 * every per-event outcome into one EventStatus, and returns only the foreign events that are still
 * owed to the client. The same map also lets filterOurBreakpointRequest hide this manager's
 * breakpoints from callers.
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

public class RebelEventManager {

  private static final Logger log = Logger.getLogger("eventmgr");
  /**
   * Exact class name used both as a prepare filter and for a lookup among already loaded classes.
   * Its methods named trap and trapRetransformation and its static field useRetransformationTrap
   * are used below.
   */
  private static final String DEBUGGER_INTEGRATION_CLASS = "com.talnolio.javarebel.DebuggerIntegrationFactory";

  /**
   * Maps each request this manager created to the handler that decides its events. The sort uses
   * it to rank events, and filterOurBreakpointRequest uses it to exclude requests. The
   * synchronized wrapper guards each single call.
   */
  private final Map<EventRequest, RequestHandler> ourRequests = Collections.synchronizedMap(new HashMap<EventRequest, RequestHandler>(1));
  private final JRVirtualMachine vm;
  private final VirtualMachine underlyingVm;
  /**
   * Kept so installDebuggerTrap(ClassType) can delete the integration prepare request, whichever
   * path found the class. It stays null when canCallRebelRuntime is false.
   */
  private DebuggerIntegrationLoadedHandler debuggerIntegrationLoadedHandler;

  /**
   * underlyingVm must be assigned before the two calls that follow, because both create requests
   * on its event request manager.
   */
  public RebelEventManager(JRVirtualMachine vm) {
    this.vm = vm;
    underlyingVm = vm.underlying();
    detectRebelPresent();
    installDebuggerTrap();
  }

  /**
   * Returns the events the caller should still deliver. That is an empty list when the batch was
   * consumed, the foreign events with breakpoints passed through handleFakeBreakpoints otherwise,
   * or the original list if handling threw. afterEventProcessing runs only on the two normal
   * paths.
   */
  public List<Event> handleEvents(JRSuspendStrategy suspendStrategy, List<Event> events) {
    try {
      suspendStrategy.beforeEventProcessing();
      // Starts at the lowest rank, so each event can only raise the batch status.
      EventStatus status = EventStatus.REBEL_MAY_RESUME;
      List<Event> foreignEvents = new ArrayList<Event>();
      for (Event event: sortedEvents(events)) {
        EventStatus eventStatus = handleEvent(event);
        if (eventStatus == EventStatus.NOT_REBEL) {
          foreignEvents.add(event);
        }
        // For example, a batch whose events give REBEL_MAY_RESUME and then NOT_REBEL folds to
        // NOT_REBEL. Any REBEL_RESUME later in the batch raises it to REBEL_RESUME.
        status = status.newStatus(eventStatus);
      }

      // A single REBEL_RESUME makes the whole batch return empty, including any foreign events
      // collected alongside it. A batch with no foreign events is treated the same way.
      if (status == EventStatus.REBEL_RESUME || foreignEvents.isEmpty()) {
        suspendStrategy.afterEventProcessing(true);
        return new ArrayList<Event>();
      } else {
        suspendStrategy.afterEventProcessing(false);
        return handleFakeBreakpoints(foreignEvents);
      }
    } catch (VMDisconnectedException e) {
      log.log("got VMDisconnectedException");
      // Clears the debugger integration, after which the original event list is returned below.
      detach();
    } catch (Exception e) {
      log.log("got exception while handling events");
      log.error(e);
      e.printStackTrace();
    }
    return events;
  }

  /**
   * Replaces each breakpoint event with what the method breakpoint manager returns for it. Other
   * events keep their positions.
   */
  private List<Event> handleFakeBreakpoints(List<Event> events) {
    List<Event> result = new ArrayList<Event>();
    for (Event event : events) {
      if(event instanceof BreakpointEvent) {
        result.add(vm.methodBreakpointManager().handleFakeBreakpointEvent((BreakpointEvent) event));
      } else {
        result.add(event);
      }
    }
    return result;
  }

  /**
   * Sorts a copy so that events with handlers come first, highest priority first.
   * ClassPreparedHandler has 100, GriffinRetransformedHandler has 50 and the others have 0.
   * Foreign events go last, and ties fall back to hash codes, which carry no meaning for order.
   */
  private List<Event> sortedEvents(List<Event> events) {
    ArrayList<Event> sorted = new ArrayList<Event>(events);
    Collections.sort(sorted, new Comparator<Event>() {
      public int compare(Event a, Event b) {
        RequestHandler ah = ourRequests.get(a.request());
        RequestHandler bh = ourRequests.get(b.request());
        if (ah == null && bh == null) {
          return a.hashCode() - b.hashCode();
        } else if (ah == null) {
          return 1;
        } else if (bh == null) {
          return -1;
        } else if (ah.priority() != bh.priority()) {
          // Reverse subtraction gives descending order. For priorities 100 and 50 this returns
          // -50, which puts the event with priority 100 first.
          return bh.priority() - ah.priority();
        } else {
          return a.hashCode() - b.hashCode();
        }
      }
    });
    return sorted;
  }

  /**
   * Ordinals rank the outcomes: REBEL_MAY_RESUME is 0, NOT_REBEL is 1 and REBEL_RESUME is 2. A
   * batch takes the highest outcome seen.
   */
  enum EventStatus {
    REBEL_MAY_RESUME,
    NOT_REBEL,
    REBEL_RESUME;

    /**
     * Keeps whichever status has the larger ordinal. For example, REBEL_RESUME combined with
     * NOT_REBEL gives REBEL_RESUME.
     */
    EventStatus newStatus(EventStatus other) {
      return this.ordinal() > other.ordinal() ? this : other;
    }
  }

  /**
   * Formats details only when logging is enabled. Any exception raised while reading thread names,
   * locations or request data is logged and swallowed, so event handling goes on.
   */
  private void logEventDetails(Event event) {
    if (log.isEnabled()) {
      try {
        if (event instanceof ClassPrepareEvent) {
          ClassPrepareEvent cpe = (ClassPrepareEvent) event;
          log.log("ClassPrepareEvent " + cpe.thread().name() + " " + cpe + " " + cpe.referenceType().name());
        } else if (event instanceof BreakpointEvent) {
          BreakpointEvent be = (BreakpointEvent) event;
          log.log("BreakpointEvent " + be.thread().name() + " " + be + " " + be.location() + "  " + be.request().suspendPolicy());
        } else if (event instanceof ThreadDeathEvent) {
          ThreadDeathEvent be = (ThreadDeathEvent) event;
          log.log("ThreadDeathEvent " + be.thread().name() + " " + be + " " + be.request().suspendPolicy());
        } else if (event instanceof ExceptionEvent) {
          ExceptionEvent ee = (ExceptionEvent) event;
          log.log("ExceptionEvent " + ee.thread().name() + " " + ee + " " + ee.exception().referenceType().name() + " " + ee.request().suspendPolicy());
        } else if (event instanceof MethodEntryEvent) {
          MethodEntryEvent ee = (MethodEntryEvent) event;
          log.log("MethodEntryEvent " + ee.location() + " " + ee.method() + " in thread " + ee.thread().name());
        } else if (event instanceof MethodExitEvent) {
          MethodExitEvent ee = (MethodExitEvent) event;
          log.log("MethodExitEvent " + ee.location() + " " + ee.method() + " in thread " + ee.thread().name());
        } else if (event instanceof StepEvent) {
          StepEvent ee = (StepEvent) event;
          StepRequest req = (StepRequest) ee.request();
          String depth = req.depth() == StepRequest.STEP_INTO ? "STEP_INTO" : (req.depth() == StepRequest.STEP_OVER ? "STEP_OVER" : "STEP_OUT");
          String size = req.size() == StepRequest.STEP_MIN ? "STEP_MIN" : "STEP_LINE";
          log.log("StepEvent depth=" + depth + " size=" + size + " @ " + ee.location() + " in thread " + ee.thread().name());
        } else {
          log.log("event " + event);
        }
      } catch (Exception e) {
        log.log("got exception while logging event");
        log.error(e);
      }
    }
  }

  /**
   * A registered handler decides the event outright. Otherwise the checks below run in order and
   * the first match returns. An event no check matches is NOT_REBEL, which means it is forwarded.
   */
  private EventStatus handleEvent(Event event) {
    logEventDetails(event);
    {
      RequestHandler handler = ourRequests.get(event.request());
      if (handler != null) {
        return handler.handle(event);
      }
    }

    // Entry and exit events of methods whose names RebelConventions recognizes are consumed
    // without forcing a resume.
    if(event instanceof MethodEntryEvent){
      Method method = ((MethodEntryEvent) event).method();
      if(method != null && RebelConventions.isRebelMethodName(method.name())) {
        return EventStatus.REBEL_MAY_RESUME;
      }
    }

    if(event instanceof MethodExitEvent){
      Method method = ((MethodExitEvent) event).method();
      if(method != null && RebelConventions.isRebelMethodName(method.name())) {
        return EventStatus.REBEL_MAY_RESUME;
      }
    }

    // The event is hidden and resumption forced only when the step manager reports that it
    // consumed the step.
    if (event instanceof StepEvent && vm.stepManager().handleStepEvent((StepEvent) event)) {
      return EventStatus.REBEL_RESUME;
    }
    if (event instanceof ThreadStartEvent) {
      ThreadStartEvent tse = (ThreadStartEvent) event;
      try {
        String name = tse.thread().name();
        // A thread starting with this exact name triggers detach. If the thread is collected
        // before its name can be read, the event falls through to the later checks.
        if ("rebel-debugger-shutdown-thread".equals(name)) {
          detach();
          return EventStatus.REBEL_RESUME;
        }
      } catch (ObjectCollectedException e) {
      }
    }

    // When hideRebelThreads is on, start and death events of threads that VmUtil recognizes are
    // consumed.
    if (Configuration.getInstance().hideRebelThreads()) {
      if (event instanceof ThreadStartEvent) {
        if (VmUtil.isRebelThread(((ThreadStartEvent) event).thread())) {
          return EventStatus.REBEL_RESUME;
        }
      } else if (event instanceof ThreadDeathEvent) {
        ThreadDeathEvent tde = (ThreadDeathEvent) event;
        if (VmUtil.isRebelThread(tde.thread())) {
          ThreadReference threadReference = tde.thread();
          // Under the VM thread lock, a dying hidden thread is resumed until its suspend count
          // reaches zero, which releases every outstanding suspension of it.
          synchronized (vm.threadLock()) {
            while (threadReference.suspendCount() > 0) {
              threadReference.resume();
            }
          }
          return EventStatus.REBEL_RESUME;
        }
      }
    }
    if (Configuration.getInstance().hideRebelClasses()) {
      if (event instanceof ClassPrepareEvent) {
        ClassPrepareEvent cpe = (ClassPrepareEvent) event;
        String className = cpe.referenceType().name();
        // A recognized class stays visible when the class prepare manager maps the request back to
        // an original one, or when the request is a wildcard. It is hidden when neither holds, and
        // accessor classes are hidden while the VM is reloading. A visible class falls through to
        // NOT_REBEL and is forwarded.
        if (RebelConventions.isRebelClassName(className)) {
          // do not prepare unneeded classes
          if ((vm.classPrepareManager().originalClassPrepareRequest(cpe.request()) != null
                  || vm.classPrepareManager().isWildcardRequest(cpe.request()))
                  && !(RebelConventions.isAccessorClassName(className) && vm.isReloading())) { 
            if (log.isEnabled()) {
              log.log("prepare additional " + className);
            }
          } else {
            return EventStatus.REBEL_MAY_RESUME;
          }
        }
      }
    }
    return EventStatus.NOT_REBEL;
  }

  /**
   * Acts only when a debugger integration is set. It releases every suspension of that
   * integration's debugger thread, ignoring any failure while doing so, and then clears the
   * integration on the VM.
   */
  private void detach() {
    DebuggerIntegration debug = vm.getDebuggerIntegration();
    if (debug != null) {
      if (log.isEnabled()) {
        log.log("detaching");
      }
      ThreadReference debuggerThread = debug.getDebuggerThread();
      try {
        synchronized (vm.threadLock()) {
          while (debuggerThread.suspendCount() > 0) {
            debuggerThread.resume();
          }
        }
      } catch (Exception e) {
      }
      vm.setDebuggerIntegration(null);
    }
  }

  /**
   * Returns a new list without the breakpoint requests this manager created, keeping the order of
   * the rest.
   */
  public List<BreakpointRequest> filterOurBreakpointRequest(List<BreakpointRequest> bps) {
    List<BreakpointRequest> result = new ArrayList<BreakpointRequest>();
    for (BreakpointRequest breakpointRequest : bps) {
      if (!ourRequests.containsKey(breakpointRequest)) {
        result.add(breakpointRequest);
      }
    }
    return result;
  }

  /**
   * Watches for classes named after type, with the suffix $$A$ or $$M$ followed by anything. For
   * type com.x.Foo the filters are "com.x.Foo$$A$*" and "com.x.Foo$$M$*". Each prepared match is
   * reported to the VM together with type. The Android branch builds the $$A$ request inline, with
   * the same settings the helper uses.
   */
  public void monitorRebelClassPerpareEvents(ReferenceType type) {
    if(!vm.isAndroid()) {
      monitorRebelClassPerpareEvents(type, type.name() + "$$A$" +"*");
      monitorRebelClassPerpareEvents(type, type.name() + "$$M$" + "*");
    } else {
      ClassPrepareRequest request = underlyingVm.eventRequestManager().createClassPrepareRequest();
      request.addClassFilter(type.name() + "$$A$"+"*");
      request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
      ourRequests.put(request, new ClassPreparedHandler(type));
      request.enable();
      monitorRebelClassPerpareEvents(type, type.name() + "$$M$"+"*");
    }
  }

  /**
   * Only the event thread is suspended, so other threads keep running while the handler records
   * the class.
   */
  private void monitorRebelClassPerpareEvents(ReferenceType type, String classPattern) {
    ClassPrepareRequest request = underlyingVm.eventRequestManager().createClassPrepareRequest();
    request.addClassFilter(classPattern);
    request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    ourRequests.put(request, new ClassPreparedHandler(type));
    request.enable();
  }

  /**
   * If the integration class is already loaded, presence is marked immediately. Otherwise a
   * prepare request is registered whose handler marks presence and then deletes its own request.
   */
  private void detectRebelPresent() {
    String rebelIntegrationName = "org.zeroturnaround.javarebel.Integration";
    List<ReferenceType> classes = vm.classesByName(rebelIntegrationName);
    if (!classes.isEmpty()) {
      vm.rebelPresent();
      return;
    }

    ClassPrepareRequest request = underlyingVm.eventRequestManager().createClassPrepareRequest();
    request.addClassFilter(rebelIntegrationName);
    request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    ourRequests.put(request, new RebelClassLoadedHandler(request, underlyingVm.eventRequestManager()));
    request.enable();
  }

  /**
   * Does nothing unless the configuration allows calling into the runtime. The prepare request is
   * registered before loaded classes are searched, so the class is caught whether it was loaded
   * earlier or loads later.
   */
  private void installDebuggerTrap() {
    Configuration configuration = Configuration.getInstance();
    if (!configuration.canCallRebelRuntime()) {
      return;
    }
    waitDebuggerIntegrationPrepare();
    findDebuggerIntegration();
  }

  private void waitDebuggerIntegrationPrepare() {
    ClassPrepareRequest request = underlyingVm.eventRequestManager().createClassPrepareRequest();
    request.addClassFilter(DEBUGGER_INTEGRATION_CLASS);
    request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    debuggerIntegrationLoadedHandler = new DebuggerIntegrationLoadedHandler(request, underlyingVm.eventRequestManager());
    ourRequests.put(request, debuggerIntegrationLoadedHandler);
    request.enable();
  }

  /**
   * Sets a breakpoint at the location of each method named trap and marks the VM as attaching. It
   * then detects a Griffin VM and sets up retransformation tracking, and finally deletes the
   * integration prepare request. Because the method is synchronized on this manager, the lookup
   * path and the handler path cannot run it at the same time.
   */
  private synchronized void installDebuggerTrap(ClassType debuggerIntegrationClass) {
    List<Method> methods = debuggerIntegrationClass.methodsByName("trap");
    for (Method method : methods) {
      Location location = method.location();
      BreakpointRequest trapRequest = underlyingVm.eventRequestManager().createBreakpointRequest(location);
      // With asyncAttach, only the thread that hits the trap is suspended. Otherwise the whole VM
      // stops there.
      trapRequest.setSuspendPolicy(Configuration.getInstance().asyncAttach() ? EventRequest.SUSPEND_EVENT_THREAD : EventRequest.SUSPEND_ALL);
      ourRequests.put(trapRequest, new DebuggerTrapHandler(debuggerIntegrationClass));
      vm.setAttaching(true);
      trapRequest.enable();
    }

    detectGriffin();
    if (vm.isGriffin()) {
      List<Method> retransformationMethods = debuggerIntegrationClass.methodsByName("trapRetransformation");
      Field useRetransformationTrap = debuggerIntegrationClass.fieldByName("useRetransformationTrap");
      // Uses breakpoints on trapRetransformation when both those methods and the
      // useRetransformationTrap field exist. If setting the field fails, tracking falls back to
      // $$RE$ class-prepare events.
      if (!retransformationMethods.isEmpty() && useRetransformationTrap != null) {
        try {
          initRetransformationTrap(debuggerIntegrationClass, retransformationMethods, useRetransformationTrap);
        } catch (InvalidTypeException e) {
          log.log("Retransformation trap method registered failed");
          log.error(e);
          retranfromationEventFallback(e);
        } catch (ClassNotLoadedException e) {
          retranfromationEventFallback(e);
        }
      } else {
        initRetransformationEvent();
      }
    } else {
      log.log("No retransformation event listener registered");
    }

    if (debuggerIntegrationLoadedHandler != null) {
      debuggerIntegrationLoadedHandler.removeHandlerEventRequest();
    }
  }

  /**
   * Logs the cause, then switches to class-prepare based tracking.
   */
  private void retranfromationEventFallback(Exception e) {
    log.log("Retransformation trap method registered failed");
      log.error(e);
      initRetransformationEvent();
  }

  private void initRetransformationEvent() {
    ClassPrepareRequest cpr = underlyingVm.eventRequestManager().createClassPrepareRequest();
    // A trailing "*" in a JDI class filter matches by prefix, so this catches any class whose name
    // starts with "$$RE$".
    cpr.addClassFilter("$$RE$*");
    cpr.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    ourRequests.put(cpr, new GriffinRetransformedHandler());
    cpr.enable();
    log.log("Retransformation ClassPrepareEvent registered");
  }

  /**
   * Enables a breakpoint on each trapRetransformation method, then sets the static
   * useRetransformationTrap field to true in the debuggee. setValue may throw InvalidTypeException
   * or ClassNotLoadedException, and the caller turns either one into the fallback.
   */
  private void initRetransformationTrap(ClassType debuggerIntegrationClass, List<Method> retransformationMethods, Field useRetransformationTrap) throws InvalidTypeException, ClassNotLoadedException {
    for (Method method : retransformationMethods) {
      Location location = method.location();
      BreakpointRequest trapRequest = underlyingVm.eventRequestManager().createBreakpointRequest(location);
      trapRequest.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
      ourRequests.put(trapRequest, new GriffinRetransformedHandler());
      trapRequest.enable();
      log.log("Retransformation trap method registered");
    }
    debuggerIntegrationClass.setValue(useRetransformationTrap, underlyingVm.mirrorOf(true));
  }

  /**
   * Checks each loaded type named java.lang.String. It can only set the Griffin flag to true,
   * never clear it, and a disconnect during the scan leaves the flag as it was.
   */
  private void detectGriffin() {
    try {
      List<ReferenceType> classes = underlyingVm.classesByName("java.lang.String");
      for (ReferenceType refType : classes) {
        if (refType instanceof ClassType) {
          ClassType clazz = (ClassType) refType;
          // a String superclass other than Object marks a Griffin VM
          if (!clazz.superclass().name().equals(Object.class.getName())) {
            vm.setGriffin(true);
          }
        }
      }
    } catch (VMDisconnectedException e) {}
  }

  /**
   * Covers an integration class that was already loaded at construction. Only types whose name
   * matches exactly receive the trap.
   */
  private void findDebuggerIntegration() {
    try {
      List<ReferenceType> classes = underlyingVm.classesByName(DEBUGGER_INTEGRATION_CLASS);
      for (ReferenceType rt : classes) {
        if (DEBUGGER_INTEGRATION_CLASS.equals(rt.name())) {
          installDebuggerTrap((ClassType) rt);
        }
      }
    } catch (VMDisconnectedException e) {
    }
  }

  /**
   * A handler decides the outcome for events from its own request. priority orders the events of a
   * batch, with higher values first.
   */
  interface RequestHandler {
    EventStatus handle(Event event);

    int priority();
  }

  /**
   * Reports each matched class to the VM together with the type the request was registered for.
   * Its top priority makes these events run before the others in a batch.
   */
  class ClassPreparedHandler implements RequestHandler {
    private final ReferenceType rt;

    ClassPreparedHandler(ReferenceType rt) {
      this.rt = rt;
    }

    public EventStatus handle(Event event) {
      ClassPrepareEvent cpe = (ClassPrepareEvent) event;
      if (log.isEnabled()) {
        log.log("prepared " + cpe.referenceType().name() + " (" +rt.name() +")");
      }
      vm.rebelClassPrepared(rt, cpe.referenceType());
      return EventStatus.REBEL_MAY_RESUME;
    }

    public int priority() {
      return 100;
    }
  }

  /**
   * Single-use handler. Both handle and installDebuggerTrap(ClassType) call
   * removeHandlerEventRequest on it, and isActive lets only the first call disable and delete the
   * request.
   */
  class DebuggerIntegrationLoadedHandler implements RequestHandler {
    private final ClassPrepareRequest req;
    private final EventRequestManager eventRequestManager;
    private boolean isActive = true;

    public DebuggerIntegrationLoadedHandler(ClassPrepareRequest req, EventRequestManager eventRequestManager) {
      this.req = req;
      this.eventRequestManager = eventRequestManager;
    }

    /**
     * installDebuggerTrap already removes the request through the field, so the call here finds
     * isActive false and does nothing. Returning REBEL_RESUME hides the prepare event.
     */
    public EventStatus handle(Event event) {
      ClassPrepareEvent cpe = (ClassPrepareEvent) event;
      installDebuggerTrap((ClassType) cpe.referenceType());
      removeHandlerEventRequest();
      return EventStatus.REBEL_RESUME;
    }


    private void removeHandlerEventRequest() {
      if(isActive) {
        isActive = false;
        req.disable();
        eventRequestManager.deleteEventRequest(req);
        log.log("Removed DebuggerIntegrationLoadedHandler");

      }
    }

    public int priority() {
      return 0;
    }
  }

  /**
   * Fires when the integration class loads. It marks presence on the VM, then disables and deletes
   * its request so later loads of that name produce no event.
   */
  class RebelClassLoadedHandler implements RequestHandler {
    ClassPrepareRequest req;
    EventRequestManager eventRequestManager;

    public RebelClassLoadedHandler(ClassPrepareRequest req, EventRequestManager eventRequestManager) {
      this.req = req;
      this.eventRequestManager = eventRequestManager;
    }

    public EventStatus handle(Event event) {
      vm.rebelPresent();
      log.log("Removed RebelClassLoadedHandler");
      req.disable();
      eventRequestManager.deleteEventRequest(req);
      return EventStatus.REBEL_RESUME;
    }

    public int priority() {
      return 0;
    }
  }

  class DebuggerTrapHandler implements RequestHandler {
    private final ClassType targetType;

    DebuggerTrapHandler(ClassType targetType) {
      this.targetType = targetType;
    }

    /**
     * In async mode, the attach runs on a new thread named rebel-attach. Otherwise, suspensions
     * beyond one are dropped around tryAttach. For example, a suspend count of 3 gives n = 2, so
     * the attach runs at count 1 and the count returns to 3 afterwards. Both modes then add one
     * more suspension under the lock.
     */
    public EventStatus handle(Event event) {
      final BreakpointEvent breakpointEvent = (BreakpointEvent) event;
      final ThreadReference tr = breakpointEvent.thread();
      synchronized (vm.threadLock()) {
        if (Configuration.getInstance().asyncAttach()) {
          new Thread(new Runnable() {
            public void run() {
              try {
                DebuggerIntegration.tryAttach(vm, targetType, tr);
              } catch (Exception e) {
                log.error(e);
              }
            }
          }, "rebel-attach").start();
        } else {
          // drop all but one suspension of the thread while attaching
          int n = Math.max(0, tr.suspendCount() - 1);
          for (int i = 0; i < n; i++) {
            tr.resume();
          }
          DebuggerIntegration.tryAttach(vm, targetType, tr);
          // restore the dropped suspensions
          for (int i = 0; i < n; i++) {
            tr.suspend();
          }
        }
        tr.suspend();
      }
      return EventStatus.REBEL_RESUME;
    }

    public int priority() {
      return 0;
    }
  }

  /**
   * Records retransformed classes from either source. A class-prepare event gives the class
   * through its reference type, and a trap breakpoint gives a signature string.
   */
  class GriffinRetransformedHandler implements RequestHandler {
    public EventStatus handle(Event event) {
      if (event instanceof ClassPrepareEvent) {
        ClassPrepareEvent rtcpe = (ClassPrepareEvent) event;
        if (log.isEnabled()) {
          log.log("retransform "+rtcpe.referenceType().name());
        }
        vm.classRetransformed(rtcpe.referenceType());
      } else if (event instanceof BreakpointEvent) {
        BreakpointEvent breakpointEvent = (BreakpointEvent) event;
        try {
          // The breakpoint sits at the start of trapRetransformation, so frame 0 is that method
          // and its first argument holds the signature. If the thread is not suspended,
          // IncompatibleThreadStateException is logged and the event is still consumed.
          StringReference signatureValue = (StringReference) breakpointEvent.thread().frame(0).getArgumentValues().iterator().next();
          String signature = signatureValue.value();
          vm.classRetransformed(signature);
          if (log.isEnabled()) {
            log.log("retransform "+ signature);
          }
        } catch (IncompatibleThreadStateException e) {
          log.log("retransform failed with error:");
          log.error(e);
        }
      } else {
        if (log.isEnabled()) {
          log.log("retransform of unknown Event type"+event.toString());
        }
      }
      // Every event this handler sees is consumed without forcing a resume, whether or not
      // recording succeeded.
      return EventStatus.REBEL_MAY_RESUME;
    }

    public int priority() {
      return 50;
    }
  }
}
