package com.android.tools.idea.run.editor;

/** Stand-in for Android Studio's SpecificActivityLaunch: launching a given activity. */
public class SpecificActivityLaunch {
  public static final String ID = "specific_activity";

  public static class State extends LaunchOptionState {
    public String ACTIVITY_CLASS = "";
  }
}
