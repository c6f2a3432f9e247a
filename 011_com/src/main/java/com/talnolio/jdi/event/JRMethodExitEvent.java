/*
 * Wraps a JDI method exit event and returns the method and return value through JRWrapper. If the
 * methodBreakpointManager maps the underlying request to another one, that request is reported
 * instead.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Method;
import com.sun.jdi.Value;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRMethodExitEvent extends JRLocatableEvent implements MethodExitEvent {

    private final EventRequest request;

    public JRMethodExitEvent(JRVirtualMachine virtualMachine, MethodExitEvent underlying) {
        super(virtualMachine, underlying);
        // Resolved once here. A null result makes request() fall back to the inherited wrapping of
        // the underlying request.
        request = virtualMachine.methodBreakpointManager().findOriginalRequest(underlying.request());
    }

    @Override
    protected MethodExitEvent underlying() {
        return (MethodExitEvent)super.underlying();
    }

    @Override
    public EventRequest request() {
        if (request != null) {
            return JRRequestWrapper.wrap(jrVirtualMachine(), request);
        }
        return super.request();
    }

    @Override
    public Method method() {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().method());
    }

    @Override
    public Value returnValue() {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().returnValue());
    }

}
