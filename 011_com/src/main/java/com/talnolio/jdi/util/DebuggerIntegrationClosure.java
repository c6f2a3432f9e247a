/*
 * Bundles a thread, a VM and a debugger thread into a Runnable so DebuggerIntegration's resume
 * steps can run later; run acts only if isDebuggerThread was true at construction.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

final class DebuggerIntegrationClosure implements Runnable {

  final boolean isDebuggerThread;
  final ThreadReference thread;
  final VirtualMachine vm;
  final ThreadReference debuggerThread;

  DebuggerIntegrationClosure(boolean isDebuggerThread, ThreadReference thread, VirtualMachine vm, ThreadReference debuggerThread) {
    this.isDebuggerThread = isDebuggerThread;
    this.thread = thread;
    this.vm = vm;
    this.debuggerThread = debuggerThread;
  }

  @Override
  public void run() {
    if (isDebuggerThread) {
      // resumeRebelThreads runs only as a fallback, when resumeContender returns false for the
      // captured thread.
      if (!DebuggerIntegration.resumeContender(thread))
        DebuggerIntegration.resumeRebelThreads(vm, debuggerThread);
    }
  }

}
