/*
 * Wrapper that forwards addPlatformThreadsOnlyFilter to the wrapped thread-start request by
 * reflection, finding the method on the wrapped object's class at run time.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.ThreadStartRequest;
import com.talnolio.jdi.JRVirtualMachine;

import java.lang.reflect.Method;

public class JRThreadStartRequest21 extends JRThreadStartRequest implements ThreadStartRequest {

    public JRThreadStartRequest21(JRVirtualMachine virtualMachine, ThreadStartRequest underlying) {
        super(virtualMachine, underlying);
    }

    /**
     * Locks on this wrapper. If the method is missing or the call fails, nothing happens and no
     * filter is added.
     */
    public synchronized void addPlatformThreadsOnlyFilter() {
        try {
            Method origMethod = underlying().getClass().getMethod("addPlatformThreadsOnlyFilter");
            origMethod.setAccessible(true);
            origMethod.invoke(underlying());
        } catch (Throwable e) {
            // Ignored
        }
    }
}
