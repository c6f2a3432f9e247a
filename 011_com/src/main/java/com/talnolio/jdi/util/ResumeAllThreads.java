/*
 * Logs each thread's suspend count and, for threads not at a breakpoint, its stack, then lowers
 * the suspend count of every thread but the debugger thread by one. The suspend and resume around
 * the logging cancel out; the net effect comes from the last two calls.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

class ResumeAllThreads implements Runnable {

  final VirtualMachine vm;
  final ThreadReference debuggerThread;

  ResumeAllThreads(VirtualMachine vm, ThreadReference debuggerThread) {
    this.vm = vm;
    this.debuggerThread = debuggerThread;
  }

  public void run() {
    DebuggerIntegration.log.log("start ResumeAllThreads");
    vm.suspend();
    try {
      DebuggerIntegration.log.log("possibe deadlock while invoking method, resuming all threads");
      for (ThreadReference thread : vm.allThreads()) {
        DebuggerIntegration.log.log("thread - " + thread.name() + " suspend count=" + thread.suspendCount() + " at breakpoint=" +
            thread.isAtBreakpoint());
        if (!thread.isAtBreakpoint() && DebuggerIntegration.log.isEnabled()) {
          try {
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
          } catch (IncompatibleThreadStateException e) {
            DebuggerIntegration.log.log("got IncompatibleThreadStateException");
          }
        }
      }
    } catch (Exception e) {
      DebuggerIntegration.log.error(e);
    } finally {
      vm.resume();
    }
    // Suspending the debugger thread first offsets the following vm.resume for it alone: a thread
    // at count 2 drops to 1, while the debugger thread at 1 goes to 2 and back to 1.
    debuggerThread.suspend();
    vm.resume();
    DebuggerIntegration.log.log("end ResumeAllThreads");
  }

}
