/*
 * Runs a JDI method invocation for a wrapped debugger view, so callers pass and receive wrapped
 * values while the underlying call sees unwrapped ones. invoke unwraps the thread and arguments,
 * delegates to the Call strategy, and wraps the result or the exception's object back. Around a
 * call that lets other threads run, it suspends the debugger integration's control thread and
 * resumes it in finally, both under the VM's thread lock.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;

public class JRWrappedCall<T extends Value> {
    private static final Logger log = Logger.getLogger("invokemethod");

    private final JRVirtualMachine jrVirtualMachine;
    /**
     * Does the actual invocation; it gets the method as passed plus the one VmUtil.getTargetMethod
     * derives from it.
     */
    private final Call<T> methodInvocation;

    public JRWrappedCall(JRVirtualMachine jrVirtualMachine, Call<T> invocation) {
        this.jrVirtualMachine = jrVirtualMachine;
        this.methodInvocation = invocation;
    }

    public T invoke(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
        throws
            InvalidTypeException,
            ClassNotLoadedException,
            IncompatibleThreadStateException,
            InvocationException {
        jrVirtualMachine.threadStateChanged();

        if (jrVirtualMachine.forceInvokeSingleThread()) {
            // Bit 1 is JDI's INVOKE_SINGLE_THREADED flag; options 0 becomes 1, which also turns
            // off control-thread suspension below.
            options |= 1;
        }

        if (log.isEnabled()) {
            log.log("enter thread=" + VmUtil.getThreadName(thread) + " method=" + method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() + " all threads=" + ((options & 1) == 0));
        }

        DebuggerIntegration di = jrVirtualMachine.getDebuggerIntegration();
        // invoking method in one thread causes all other threads to resume
        boolean suspendControlThread = (di != null) && ((options & 1) == 0);
        try {
            if (suspendControlThread) {
                // stop control thread
                synchronized(jrVirtualMachine.threadLock()) {
                    // Must pair with the resume in finally under the same lock.
                    di.getDebuggerThread().suspend();
                }
            }
            ThreadReference unwrappedThread = JRWrapper.unwrap(thread);
            Method targetMethod = VmUtil.getTargetMethod(method);
            List<? extends Value> unwrappedArguments = JRWrapper.unwrapValues(arguments);
            // Unchecked cast: the wrapped result is assumed to match T.
            return (T) JRWrapper.wrap(jrVirtualMachine, methodInvocation.invoke(unwrappedThread, method, targetMethod, unwrappedArguments, options));
        } catch(InvocationException e) {
            // Wraps the thrown object so callers only see wrapped references; copying the stack
            // trace keeps the original failure point.
            InvocationException ie = new InvocationException(JRWrapper.wrap(jrVirtualMachine, e.exception()));
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        } finally {
            // Runs even when the call throws, so the control thread is never left suspended.
            if (suspendControlThread) {
                // resume control thread
                synchronized(jrVirtualMachine.threadLock()) {
                    di.getDebuggerThread().resume();
                }
            }
            if (log.isEnabled()) {
                log.log("exit thread=" + VmUtil.getThreadName(thread) + " method=" + method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() + " all threads=" + ((options & 1) == 0));
            }
        }
    }

    public static interface Call<TT extends Value> {
        TT invoke(
            ThreadReference thread,
            Method method,
            Method targetMethod,
            List<? extends Value> arguments,
            int options
        ) throws
            InvalidTypeException,
            ClassNotLoadedException,
            IncompatibleThreadStateException,
            InvocationException;
    }
}
