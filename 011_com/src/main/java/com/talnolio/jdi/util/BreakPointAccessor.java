package com.talnolio.jdi.util;

import com.sun.jdi.event.Event;

/**
 * Class to access breakpoint suspend policy information of an ide
 */
public interface BreakPointAccessor {
  /**
   * Maps the breakpoint behind an event to its suspend policy.
   */
  SuspendPolicy getBreakpointSuspendPolicy(Event event);
}
