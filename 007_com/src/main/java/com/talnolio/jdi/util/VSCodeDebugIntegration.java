/*
 * Declares hooks for the event manager: one receives the events about to be exposed, one takes a
 * class prepare request with its pattern, and one may hide an event.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.ClassPrepareRequest;
import com.talnolio.jdi.JRVirtualMachine;

import java.util.List;

public interface VSCodeDebugIntegration {
  void suppressStepEventsWhenBreakpoint(List<Event> exposedEvents);

  void registerClassPrepareRequest(ClassPrepareRequest req, String classPattern);

  boolean filterClassPrepareEvent(JRVirtualMachine vm, Event e);

}
