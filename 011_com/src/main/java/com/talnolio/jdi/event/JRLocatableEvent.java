package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.LocatableEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

/**
 * Wrapper of a {@link LocatableEvent}: its location and thread are wrapped.
 */
public class JRLocatableEvent extends JREvent implements LocatableEvent {

    public JRLocatableEvent(JRVirtualMachine virtualMachine, LocatableEvent underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected LocatableEvent underlying() {
        return (LocatableEvent)super.underlying();
    }

    @Override
    public Location location() {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().location());
    }

    @Override
    public ThreadReference thread() {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
    }
}
