/*
 * Breaks a possible deadlock during a method invocation: it cancels the given future, suspends the
 * whole VM, and brings each thread that owns a monitor and was already suspended down to the
 * single suspension just added, so the final vm.resume lets it run. The debugger thread gets no
 * extra resumes, and with logging on each thread's stack is logged.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

class ResumeAllBlockers implements Runnable {

  final VirtualMachine vm;
  final ThreadReference debuggerThread;
  ScheduledFuture<?> future;

  ResumeAllBlockers(ScheduledFuture schedule, VirtualMachine vm, ThreadReference debuggerThread) {
    this.vm = vm;
    this.debuggerThread = debuggerThread;
    this.future = schedule;
  }

  public void run() {
    DebuggerIntegration.log.log("start ResumeAllBlockers");
    // cancel(false) lets a run already in progress finish.
    future.cancel(false);
    vm.suspend();
    try {
      DebuggerIntegration.log.log("possibe deadlock while invoking method, resume all threads that hold a monitor");
      for (ThreadReference thread : vm.allThreads()) {
        // Failures are caught per thread so one thread does not stop the loop; ownedMonitors
        // throws UnsupportedOperationException when the VM cannot report monitors.
        try {
          DebuggerIntegration.log.log("thread - " + thread.name() + " suspend count=" + thread.suspendCount());
          List monitors = thread.ownedMonitors();
          // Skipped: the debugger thread, threads with a null or empty monitor list, and threads
          // at count 1 or less, whose only suspension is the vm.suspend above.
          if ((debuggerThread.equals(thread) || monitors == null) || (monitors.isEmpty() || thread.suspendCount() <= 1)) {
          } else {
            if (DebuggerIntegration.log.isEnabled()) {
              DebuggerIntegration.log.log("resuming " + thread.name() + " because it has a monitor");
            }
            // Example: a count of 3 is resumed twice to 1, and the vm.resume in finally brings it
            // to 0.
            while (thread.suspendCount() > 1) {
              thread.resume();
            }
          }
          if (DebuggerIntegration.log.isEnabled()) {
            for (StackFrame frame : thread.frames()) {
              Location location = frame.location();
              String sourceName = "unknown";
              try {
                sourceName = location.sourceName();
              } catch (AbsentInformationException e) {
              }
              DebuggerIntegration.log.log("\t" + location.declaringType().name() + "." + location.method().name() + "(" + sourceName + ":" +
                  location.lineNumber() + ")");
            }
          }
        } catch (IncompatibleThreadStateException e) {
          DebuggerIntegration.log.log("got IncompatibleThreadStateException");
        } catch (UnsupportedOperationException e) {
          DebuggerIntegration.log.log("got UnsupportedOperationException");
        }
      }
    } catch (Exception e) {
      DebuggerIntegration.log.error(e);
    } finally {
      // Runs even after an error, undoing the vm.suspend above.
      vm.resume();
    }
    DebuggerIntegration.log.log("end ResumeAllBlockers");
  }

}
