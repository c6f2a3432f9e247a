/*
 * Adjusts the debugger control thread's suspend count while one event set is handled and when the
 * IDE resumes it. beforeEventProcessing may resume that thread early, afterEventProcessing undoes
 * that and then resumes either the whole set or only the control thread, and onResume resumes the
 * rest unless afterEventProcessing already did. Each step holds vm.threadLock(), and flags set by
 * one step are read by the next, so they must run in that order.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.event.JREventSet;
import com.talnolio.jdi.util.log.Logger;

/*
 * Keeps track of the event set and handles suspending/resuming the vm based on the event
 */
public class JRSuspendStrategy {

  private static final Logger log = Logger.getLogger("evset");
  
  private final JREventSet wrapped;
  private final EventSet unwrapped;
  private final JRVirtualMachine vm;
  /**
   * Volatile because afterEventProcessing writes it before taking the lock and onResume reads it.
   */
  private volatile boolean rebelResume;
  // control was transferred to debugger ASAP and not after all event processing has finished
  private volatile boolean earlyDebuggerResume;

  public JRSuspendStrategy(JREventSet wrapped, EventSet unwrapped) {
    this.wrapped = wrapped;
    this.unwrapped = unwrapped;
    this.vm = wrapped.jrVirtualMachine();
  }

  public void beforeEventProcessing() {
    synchronized (vm.threadLock()) {
      logAfterSuspend();
      // Holds only for a SUSPEND_ALL set whose event thread is absent or not the debugger thread:
      // SUSPEND_ALL on main resumes the control thread early, SUSPEND_EVENT_THREAD on main does
      // nothing.
      if (debuggerThreadSuspendingEvent() && !onDebuggerThread()) {
        resumeDebugger();
        earlyDebuggerResume = true;
      }
    }
  }

  public void afterEventProcessing(boolean rebelResume) {
    this.rebelResume = rebelResume;
    synchronized (vm.threadLock()) {
      // Re-suspending first restores the count the set gave the control thread, so the steps below
      // start as if there had been no early resume.
      if (earlyDebuggerResume) {
        suspendDebugger();
      }
      if (rebelResume) {
        unwrapped.resume();
        log.log("end handling events with REBEL_RESUME");
      } else {
        // Without a rebel resume the other threads stay suspended for the IDE; only the control
        // thread is released.
        if (debuggerThreadSuspendingEvent()) {
          resumeDebugger();
        }
        log.log("end handling events with NOT_REBEL");
      }

    }
  }

  public void onResume() {
    log.log("ide resume, ignore " + rebelResume + ", policy " + VmUtil.getSuspendPolicy(unwrapped));
    StackFrameUtil.showUnfilteredFrames.set(false);
    synchronized (vm.threadLock()) {
      // If afterEventProcessing already resumed the set, it is not resumed again.
      if (!rebelResume) {
        if (vm.disableResumeAllThreads() && unwrapped.suspendPolicy() == EventRequest.SUSPEND_ALL && debuggerThreadSuspendingEvent()) {
          vm.resumeAllExceptControlThread();
        } else {
          // The control thread was resumed once in afterEventProcessing, so it is suspended again
          // before the set resumes: its count goes 1, 0, 1, then 0.
          if (debuggerThreadSuspendingEvent()) {
            suspendDebugger();
          }
          unwrapped.resume();
        }
      }
      logAfterResume();
    }
  }

  /*
   * Returns true if the targeted thread of the current executing event is the rebel debugger thread.
   */
  private boolean onDebuggerThread() {
    ThreadReference ref = wrapped.getEventThread();
    return ref != null && VmUtil.isRebelDebuggerThread(ref);
  }

  /**
   * True for SUSPEND_ALL, or for SUSPEND_EVENT_THREAD when the event thread is the debugger
   * thread.
   */
  private boolean debuggerThreadSuspendingEvent() {
    return (wrapped.suspendPolicy() == EventRequest.SUSPEND_ALL) || (wrapped.suspendPolicy() == EventRequest.SUSPEND_EVENT_THREAD && onDebuggerThread());
  }

  private void resumeDebugger() {
    DebuggerIntegration debuggerIntegration = vm.getDebuggerIntegration();
    if (debuggerIntegration != null) {
      ThreadReference thread = debuggerIntegration.getDebuggerThread();
      log.log("resuming debugger control thread suspendCount=" + thread.suspendCount());
      thread.resume();
    }
  }

  private void suspendDebugger() {
    DebuggerIntegration debuggerIntegration = vm.getDebuggerIntegration();
    if (debuggerIntegration != null) {
      ThreadReference thread = debuggerIntegration.getDebuggerThread();
      log.log("suspending debugger control thread suspendCount=" + thread.suspendCount());
      thread.suspend();
    }
  }

  private void logAfterSuspend() {
    if (!log.isEnabled()) {
      return;
    }
    // Exceptions are swallowed so logging cannot disturb event handling.
    try {
      ThreadReference ref = wrapped.getEventThread();
      log.log("---------------------");
      log.log(String.format("start handling events: policy %s, thread '%s'", VmUtil.getSuspendPolicy(unwrapped), ref != null ? ref.name() : "<none>"));
      for (ThreadReference thread : vm.underlying().allThreads()) {
        log.log("after suspend " + thread.name() + " " + thread.suspendCount());
      }
    } catch (Exception e) {
      log.log("got exception while logging: " + e);
    }
  }

  private void logAfterResume() {
    // A configuration switch turns this logging off even when the log is enabled.
    if (Configuration.getInstance().disableLogAfterResume()) {
      return;
    }
    if (!log.isEnabled()) {
      return;
    }
    try {
      for (ThreadReference thread : vm.underlying().allThreads()) {
        log.log("after resume " + thread.name() + " " + thread.suspendCount());
      }
    } catch (Exception e) {
      log.log("got exception while logging: " + e);
    }
  }

}
