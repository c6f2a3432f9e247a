package com.talnolio.jrebel.android;

/**
 * The device's VM: Dalvik runs one dex of the agent and the shell; ART takes the agent's own dex and more dex files.
 */
public enum VmType {
  Dalvik, Art
}
