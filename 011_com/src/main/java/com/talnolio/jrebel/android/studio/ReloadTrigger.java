package com.talnolio.jrebel.android.studio;

/**
 * What triggered the next reload (a button, a shortcut, ...) and when, recorded by the action and taken once by the
 * request that is sent to the service.
 */
public class ReloadTrigger {

  private static TriggerInfo<?> current;

  public static synchronized <T> void record(T source, long timestamp) {
    current = new TriggerInfo<T>(source, timestamp);
  }

  /** The trigger recorded last, or null when none was recorded since it was last taken. */
  public static synchronized TriggerInfo<?> getCurrentTrigger() {
    TriggerInfo<?> trigger = current;
    current = null;
    return trigger;
  }

  public static class TriggerInfo<T> {
    public final T source;
    public final long timestamp;

    public TriggerInfo(T source, long timestamp) {
      this.source = source;
      this.timestamp = timestamp;
    }
  }
}
