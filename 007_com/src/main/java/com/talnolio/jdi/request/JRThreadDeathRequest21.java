/*
 * Wrapper that forwards addPlatformThreadsOnlyFilter to the wrapped thread-death request by
 * reflection, finding the method on the wrapped object's class at run time.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.ThreadDeathRequest;
import com.talnolio.jdi.JRVirtualMachine;

import java.lang.reflect.Method;

public class JRThreadDeathRequest21 extends JRThreadDeathRequest implements ThreadDeathRequest {

    public JRThreadDeathRequest21(JRVirtualMachine virtualMachine, ThreadDeathRequest underlying) {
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
