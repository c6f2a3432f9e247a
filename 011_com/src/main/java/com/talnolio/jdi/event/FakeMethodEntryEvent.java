/*
 * Presents a breakpoint event as a method entry event. Thread, location and method all come from
 * the wrapped BreakpointEvent. request() reports the MethodEntryRequest given at construction, and
 * virtualMachine() reports the VM underlying the JRVirtualMachine. The three collaborators are set
 * in the constructor and never replaced.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.talnolio.jdi.JRVirtualMachine;

public class FakeMethodEntryEvent implements MethodEntryEvent {

    private final JRVirtualMachine virtualMachine;
    private final MethodEntryRequest   methodEntryRequest;
    private final BreakpointEvent    breakpointEvent;

    public FakeMethodEntryEvent(JRVirtualMachine virtualMachine, MethodEntryRequest methodEntryRequest, BreakpointEvent breakpointEvent) {
        this.virtualMachine = virtualMachine;
        this.methodEntryRequest = methodEntryRequest;
        this.breakpointEvent = breakpointEvent;
    }

    @Override
    public ThreadReference thread() {
        return breakpointEvent.thread();
    }

    @Override
    public EventRequest request() {
        return methodEntryRequest;
    }

    @Override
    public VirtualMachine virtualMachine() {
        return virtualMachine.underlying();
    }

    @Override
    public Location location() {
        return breakpointEvent.location();
    }

    @Override
    public Method method() {
        // The method comes from the breakpoint's location, so it is always the method that
        // location belongs to.
        return breakpointEvent.location().method();
    }

}
