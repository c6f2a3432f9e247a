package com.talnolio.jrebel.android.studio;

/**
 * The emulator the run was waiting for has died or could not start.
 */
public class EmulatorCrashedException extends RuntimeException {
}
