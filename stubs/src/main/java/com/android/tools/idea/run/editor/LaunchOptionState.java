package com.android.tools.idea.run.editor;

/** Stand-in for Android Studio's LaunchOptionState: the settings of one way to launch the app. */
public abstract class LaunchOptionState {
}
