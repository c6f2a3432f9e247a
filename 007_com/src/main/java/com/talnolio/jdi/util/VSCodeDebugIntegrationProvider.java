/*
 * Holds one process-wide VSCodeDebugIntegration in a static field that set replaces; until set is
 * called, get returns a default whose hooks do nothing and whose filter hides no event.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.ClassPrepareRequest;
import com.talnolio.jdi.JRVirtualMachine;

import java.util.List;

public class VSCodeDebugIntegrationProvider {

  private static VSCodeDebugIntegration instance = new VSCodeDebugIntegration() {
    @Override
    public void suppressStepEventsWhenBreakpoint(List<Event> exposedEvents) {
      // default empty implementation
    }

    @Override
    public void registerClassPrepareRequest(ClassPrepareRequest req, String classPattern) {
      // default empty implementation
    }

    @Override
    public boolean filterClassPrepareEvent(JRVirtualMachine vm, Event e) {
      // Returning false lets handleEvent fall through to NOT_REBEL for any event that no earlier
      // check decided.
      return false;
    }
  };

  public static VSCodeDebugIntegration get() {
    return instance;
  }

  public static void set(VSCodeDebugIntegration integration) {
    instance = integration;
  }
}
