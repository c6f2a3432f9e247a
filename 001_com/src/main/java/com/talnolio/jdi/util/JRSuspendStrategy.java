/*
 * Coordinates suspending and resuming around one incoming JDI event set, so that Rebel handlers
 * can run first while the VM's debugger control thread is kept usable. The constructor detects a
 * VMStartEvent and tells the VM about it. beforeEventProcessing may resume the control thread
 * early. afterEventProcessing undoes that early resume and then either resumes the set itself or
 * leaves the resume to the IDE. onResume, called when the IDE resumes, finishes the job unless
 * Rebel already did. Each phase holds vm.threadLock(), and the flags tie them together, so the
 * calls must come in that order.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.event.JREventSet;
import com.talnolio.jdi.util.log.Logger;

public class JRSuspendStrategy {

  private static final Logger log = Logger.getLogger("evset");

  private final JREventSet wrapped;
  private final EventSet unwrapped;
  private final JRVirtualMachine vm;
  private final boolean isVmStartEvent;
  /**
   * earlyDebuggerResume tells afterEventProcessing to suspend the control thread again;
   * rebelResume, written in afterEventProcessing, tells onResume that the set has already been
   * resumed.
   */
  private volatile boolean rebelResume, earlyDebuggerResume;

  public JRSuspendStrategy(JREventSet wrapped, EventSet unwrapped) {
    this.wrapped = wrapped;
    this.unwrapped = unwrapped;
    this.vm = wrapped.jrVirtualMachine();
    this.isVmStartEvent = isVmStartEvent(unwrapped);

    // calling this method early because we'll need to know
    // whether it is VMStartEvent in beforeEventProcessing()
    if (isVmStartEvent) {
      vm.vmStartEventReceived();
    }
  }

  /**
   * Checks every event and stops at the first VMStartEvent; an empty set yields false.
   */
  private static boolean isVmStartEvent(EventSet es) {
    EventIterator i = es.eventIterator();
    while (i.hasNext()) {
      Event e = i.next();
      if (e instanceof VMStartEvent) {
        return true;
      }
    }
    return false;
  }

  public void beforeEventProcessing() {
    synchronized (vm.threadLock()) {
      logAfterSuspend();

      // In effect this fires for a suspend-all set whose event did not arrive on the control
      // thread; for example, a SUSPEND_ALL breakpoint on a user thread resumes the control thread
      // and sets the flag.
      if (!isVmStartEvent && debuggerThreadSuspendingEvent() && !onDebuggerThread()) {
        // resuming debugger control thread since
        // Rebel would like to have a control
        resumeDebugger();
        earlyDebuggerResume = true;
      }
    }
  }

  public void afterEventProcessing(boolean rebelResume) {
    this.rebelResume = rebelResume;
    synchronized (vm.threadLock()) {
      if (earlyDebuggerResume) {
        // Balances the early resume, so the control thread's suspend count is back where the event
        // left it before the set is resumed or handed to the IDE.
        suspendDebugger();
      }

      if (rebelResume) {
        // Resumes the whole set here; because rebelResume is now true, onResume skips its own
        // resume.
        unwrapped.resume();
        log.log("end handling events with REBEL_RESUME");
      } else {
        // have to check this one more time
        // it is possible new handler was hooked inside Rebel handler...
        if (!isVmStartEvent && debuggerThreadSuspendingEvent()) {
          resumeDebugger();
        }
        log.log("end handling events with NOT_REBEL");
      }
    }
  }

  // onResume() means that IDE is now resuming VM
  public void onResume() {
    // rebelResume - means that BEFORE IDE did something rebelResume was requested
    // sometimes it is not requested (like when EventRequest.enable() occurs)
    log.log("ide resume, ignore " + rebelResume + ", policy " + VmUtil.getSuspendPolicy(unwrapped));

    // Resets showUnfilteredFrames to false before the VM resumes.
    StackFrameUtil.showUnfilteredFrames.set(Boolean.valueOf(false));

    synchronized (vm.threadLock()) {
      if (!rebelResume) {
        if (vm.disableResumeAllThreads() && unwrapped.suspendPolicy() == EventRequest.SUSPEND_ALL
            && debuggerThreadSuspendingEvent()) {
          // resuming all except control thread, control thread was suspended by Rebel
          vm.resumeAllExceptControlThread();
        } else {
          if (debuggerThreadSuspendingEvent()) {
            // On the non-Rebel path, suspend-all event +1, early resume −1, re-suspend +1, resume
            // in afterEventProcessing −1, this suspend +1 and the set resume −1 add up to zero, so
            // the control thread ends with the count it had before the event.
            suspendDebugger(); // undo early resume if needed
          }
          unwrapped.resume();
        }
      }
      logAfterResume();
    }
  }

  private boolean onDebuggerThread() {
    ThreadReference eventThread = wrapped.getEventThread();
    // A set with no event thread never counts as being on the debugger thread.
    return eventThread != null && VmUtil.isRebelDebuggerThread(eventThread);
  }

  /**
   * True when the set's policy has suspended the control thread, either through SUSPEND_ALL or
   * through SUSPEND_EVENT_THREAD with the event arriving on the control thread itself.
   */
  private boolean debuggerThreadSuspendingEvent() {
    return wrapped.suspendPolicy() == EventRequest.SUSPEND_ALL
           || (wrapped.suspendPolicy() == EventRequest.SUSPEND_EVENT_THREAD && onDebuggerThread());
  }

  private void resumeDebugger() {
    // When the VM has no debugger thread, this does nothing.
    ThreadReference t = vm.getDebuggerThread();
    if (t != null) {
      log.log("resuming debugger control thread suspendCount=" + t.suspendCount());
      t.resume();
    }
  }

  private void suspendDebugger() {
    ThreadReference t = vm.getDebuggerThread();
    if (t != null) {
      log.log("suspending debugger control thread suspendCount=" + t.suspendCount());
      t.suspend();
    }
  }

  /**
   * Runs only when logging is enabled; exceptions from querying threads are caught and logged, so
   * they do not interrupt event handling.
   */
  private void logAfterSuspend() {
    if (log.isEnabled()) {
      try {
        ThreadReference eventThread = wrapped.getEventThread();
        log.log("---------------------");
        log.log(String.format("start handling events: policy %s, thread '%s'", VmUtil.getSuspendPolicy(unwrapped),
            eventThread != null ? eventThread.name() : "<none>"));
        for (ThreadReference tr : vm.underlying().allThreads()) {
          log.log("after suspend " + tr.name() + " " + tr.suspendCount());
        }
      } catch (Exception e) {
        log.log("got exception while logging: " + e);
      }
    }
  }

  private void logAfterResume() {
    // The configuration can switch off this thread dump entirely.
    if (Configuration.getInstance().disableLogAfterResume()) {
      return;
    }
    if (log.isEnabled()) {
      try {
        for (ThreadReference tr : vm.underlying().allThreads()) {
          log.log("after resume " + tr.name() + " " + tr.suspendCount());
        }
      } catch (Exception e) {
        log.log("got exception while logging: " + e);
      }
    }
  }
}
