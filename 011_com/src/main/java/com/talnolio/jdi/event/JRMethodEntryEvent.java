/*
 * Wraps a JDI method entry event. If the methodBreakpointManager maps the underlying request to
 * another one, that request is reported instead. The location is moved off lines that
 * StackFrameUtil.isRebelLine flags, and both method and location are returned through JRWrapper.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;
import com.talnolio.jdi.util.StackFrameUtil;

public class JRMethodEntryEvent extends JRLocatableEvent implements MethodEntryEvent {

    private final EventRequest request;

    public JRMethodEntryEvent(JRVirtualMachine virtualMachine, MethodEntryEvent underlying) {
        super(virtualMachine, underlying);
        // Looked up once. A null result means no mapping, and request() then falls back to the
        // inherited wrapping of the underlying request.
        request = virtualMachine.methodBreakpointManager().findOriginalRequest(underlying.request());
    }

    @Override
    protected MethodEntryEvent underlying() {
        return (MethodEntryEvent)super.underlying();
    }

    @Override
    public EventRequest request() {
        if (request != null) {
            return JRRequestWrapper.wrap(jrVirtualMachine(), request);
        }
        return super.request();
    }

    @Override
    public Location location() {
        Location location = underlying().location();
        // if the entry location is on an instrumented line, report the first line of the method that is not
        if (StackFrameUtil.isRebelLine(location.lineNumber())) {
            try {
                // Takes the first unflagged location in the order the method lists them. For
                // example, if the first listed location is flagged and the second is not, the
                // second is reported. If every line is flagged or line information is absent, the
                // original entry location is kept.
                for (Location l : underlying().method().allLineLocations()) {
                    if (!StackFrameUtil.isRebelLine(l.lineNumber())) {
                        location = l;
                        break;
                    }
                }
            } catch (AbsentInformationException e) {
                //cannot do anything
            }
        }

        return JRWrapper.wrap(jrVirtualMachine(), location);
    }

    @Override
    public Method method() {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().method());
    }

}
