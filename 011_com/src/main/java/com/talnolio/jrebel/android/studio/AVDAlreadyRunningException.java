package com.talnolio.jrebel.android.studio;

/**
 * The emulator the run asked for is running already.
 */
public class AVDAlreadyRunningException extends RuntimeException {
}
