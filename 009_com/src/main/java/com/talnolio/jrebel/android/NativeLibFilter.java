package com.talnolio.jrebel.android;

/**
 * Selects the app's native libraries (lib/**.so) of the APK build.
 */
public final class NativeLibFilter {
}
