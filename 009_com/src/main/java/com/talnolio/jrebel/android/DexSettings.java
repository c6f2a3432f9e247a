package com.talnolio.jrebel.android;

/**
 * Dexing settings of the APK build.
 */
public final class DexSettings {
}
