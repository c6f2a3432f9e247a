package com.talnolio.jrebel.android.studio;

/**
 * Why the service installed the application anew (the service's install reasons, by name).
 */
public enum RuntimeEvent implements StateLostReason {
  Startup,
  ClassHierarchyChanged,
  ClassProcessingError,
  ApplyChangesDuringCrash,
  RestartAfterCrash,
  Reconnect
}
