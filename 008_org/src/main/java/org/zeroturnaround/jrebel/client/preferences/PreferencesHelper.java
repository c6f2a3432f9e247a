package org.zeroturnaround.jrebel.client.preferences;

/** Preferences that record what the user and the IDE plug-in did. */
public class PreferencesHelper {

  private static final String GRIFFIN_AUTOSWITCH_COUNT = "ide.griffin.autoswitch-count";
  private static final String GRIFFIN_AUTOSWITCH_TIME = "ide.griffin.autoswitch-time";
  private static final String STARTUP_SETTINGS_VISITED = "ide.startup-settings.visited-while-activated";
  private static final String LAST_AGENT_NOTIFICATION = "ide.agent.last-notification-time";

  /** The plug-in switched to the JRebel Agent by itself: when, and how many times. */
  public static void updateGriffinAutoswitchPrefs() {
    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    prefs.getIntegerPref(GRIFFIN_AUTOSWITCH_COUNT, 0).setValue(prefs.getIntegerPref(GRIFFIN_AUTOSWITCH_COUNT, 0).getValue() + 1);
    prefs.getLongPref(GRIFFIN_AUTOSWITCH_TIME, 0L).setValue(System.currentTimeMillis());
  }

  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    return PreferencesWrapper.getInstance().getBooleanPref(STARTUP_SETTINGS_VISITED, false).getValue();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    PreferencesWrapper.getInstance().getBooleanPref(STARTUP_SETTINGS_VISITED, false).setValue(true);
  }

  public static void updateLastAgentNotificationTimestamp() {
    PreferencesWrapper.getInstance().getLongPref(LAST_AGENT_NOTIFICATION, 0L).setValue(System.currentTimeMillis());
  }
}
