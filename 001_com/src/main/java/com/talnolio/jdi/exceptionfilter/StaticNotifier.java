package com.talnolio.jdi.exceptionfilter;

import com.talnolio.jdi.util.Configuration;

import java.util.Arrays;

/**
 * Tells the IDE (through {@link Configuration#doExternalLog(String)}) how attaching to the agent went.
 */
public class StaticNotifier {

  public enum Event {
    ATTACHED, CANT_ATTACH
  }

  public static void fireEvent(Event event, Object... args) {
    Configuration.getInstance().doExternalLog("Debugger integration " + event + " " + Arrays.toString(args));
  }
}
