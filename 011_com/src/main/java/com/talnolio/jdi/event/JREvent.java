/*
 * Forwards Event calls to an underlying JDI event held by JRMirror. The request it returns is
 * rewrapped, and any failure is handed to ExceptionFilter.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JREvent extends JRMirror implements Event {

    public JREvent(JRVirtualMachine virtualMachine, Event underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected Event underlying() {
        return (Event)super.underlying();
    }

    @Override
    public EventRequest request() {
        try {
            return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().request());
        } catch (Throwable t) {
            return ExceptionFilter.processException(this, t);
        }
    }

    @Override
    public int hashCode() {
        return underlying().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The other object is unwrapped first, so a wrapper and the raw event it wraps compare
        // equal. hashCode uses the underlying hash to stay consistent with this.
        return underlying().equals(JREventWrapper.unwrap(obj));
    }
}
