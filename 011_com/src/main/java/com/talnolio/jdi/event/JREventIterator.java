/*
 * Iterates an underlying JDI event iterator and wraps each event it yields with JREventWrapper
 * against the stored virtual machine. Every call catches any Throwable and hands it to
 * ExceptionFilter, which supplies the return value in its place.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

public class JREventIterator implements EventIterator {

    /**
     * Kept so every yielded event is wrapped against the same JRVirtualMachine.
     */
    private final JRVirtualMachine virtualMachine;
    private final EventIterator underlying;

    public JREventIterator(JRVirtualMachine virtualMachine, EventIterator underlying) {
        this.virtualMachine = virtualMachine;
        this.underlying = underlying;
    }

    public JRVirtualMachine virtualMachine() {
        return virtualMachine;
    }

    protected EventIterator underlying() {
        return underlying;
    }

    @Override
    public boolean hasNext() {
        try {
            return underlying().hasNext();
        } catch (Throwable t) {
            return ExceptionFilter.processException(this, t);
        }
    }

    @Override
    public Event next() {
        try {
            // next() and nextEvent() wrap the same way, so callers get a wrapped event whichever
            // accessor they use.
            return JREventWrapper.wrap(virtualMachine(), underlying().next());
        } catch (Throwable t) {
            return ExceptionFilter.processException(this, t);
        }
    }

    @Override
    public void remove() {
        try {
            underlying().remove();
        } catch (Throwable t) {
            // remove() returns nothing, so whatever ExceptionFilter yields here is discarded.
            ExceptionFilter.processException(this, t);
        }
    }

    @Override
    public Event nextEvent() {
        try {
            return JREventWrapper.wrap(virtualMachine(), underlying().nextEvent());
        } catch (Throwable t) {
            return ExceptionFilter.processException(this, t);
        }
    }
}
