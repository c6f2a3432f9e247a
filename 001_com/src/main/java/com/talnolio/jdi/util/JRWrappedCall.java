/*
 * Runs a method invocation in the target VM through a supplied Call strategy, unwrapping the
 * thread and arguments on the way in and wrapping the result on the way out. Before the call it
 * reports a thread state change and may force single-threaded invocation. If all threads will run
 * during the call, the debugger control thread is suspended for its duration and resumed in a
 * finally block. An InvocationException is rebuilt around a wrapped exception object, keeping the
 * original stack trace.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;

public class JRWrappedCall<T extends Value> {

  private static final Logger log = Logger.getLogger("invokemethod");

  private final JRVirtualMachine jrVirtualMachine;

  private final Call<T> methodInvocation;

  private final Class<T> resultClass;

  /**
   * Receives the unwrapped thread, the original method, the target method from
   * VmUtil.getTargetMethod, the unwrapped arguments and the final options.
   */
  public interface Call<T extends Value> {

    T invoke(ThreadReference thread, Method method, Method targetMethod, List<? extends Value> arguments, int options)
        throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException;
  }

  public JRWrappedCall(final JRVirtualMachine jrVirtualMachine, final Class<T> resultClass, Call<T> invocation) {
    this.jrVirtualMachine = jrVirtualMachine;
    this.resultClass = resultClass;
    this.methodInvocation = invocation;
  }

  public T invoke(final ThreadReference thread, final Method method, final List<? extends Value> arguments,
      int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException,
      InvocationException {
    jrVirtualMachine.threadStateChanged();
    if (jrVirtualMachine.forceInvokeSingleThread()) {
      // INVOKE_SINGLE_THREADED is bit 1, which is the bit the later "(options & 1) == 0" tests
      // check.
      options |= ObjectReference.INVOKE_SINGLE_THREADED;
    }
    if (log.isEnabled()) {
      log.log("enter thread=" + VmUtil.getThreadName(thread) + " method=" + method.declaringType().name() + "#"
          + method.name() + " suspend=" + thread.suspendCount() + " all threads=" + ((options & 1) == 0));
    }

    ThreadReference debuggerThread = jrVirtualMachine.getDebuggerThread();
    // the control thread is kept suspended while all threads run the invocation
    boolean suspendControlThread = debuggerThread != null && (options & 1) == 0;
    try {
      if (suspendControlThread) {
        // Taken under threadLock, so it does not interleave with JRSuspendStrategy's own suspend
        // and resume of the control thread.
        synchronized (jrVirtualMachine.threadLock()) {
          debuggerThread.suspend();
        }
      }
      ThreadReference t = JRWrapper.unwrap(thread);
      Method m = VmUtil.getTargetMethod(method);
      List<? extends Value> v = JRWrapper.unwrapValues(arguments);
      // The invoker's value is wrapped and then cast to resultClass; a result of another type
      // fails here with a ClassCastException.
      return resultClass.cast(JRWrapper.wrap(jrVirtualMachine, methodInvocation.invoke(t, method, m, v, options)));
    } catch (InvocationException e) {
      // The new exception carries the wrapped exception object, and copying the stack trace keeps
      // where the failure happened.
      InvocationException ie = new InvocationException(JRWrapper.wrap(jrVirtualMachine, e.exception()));
      ie.setStackTrace(e.getStackTrace());
      throw ie;

    } finally {
      // Runs on success and on every exception, so each suspend made above is matched by exactly
      // one resume.
      if (suspendControlThread) {
        synchronized (jrVirtualMachine.threadLock()) {
          debuggerThread.resume();
        }
      }
      if (log.isEnabled()) {
        log.log("exit thread=" + VmUtil.getThreadName(thread) + " method=" + method.declaringType().name() + "#"
            + method.name() + " suspend=" + thread.suspendCount() + " all threads=" + ((options & 1) == 0));
      }
    }
  }

}
