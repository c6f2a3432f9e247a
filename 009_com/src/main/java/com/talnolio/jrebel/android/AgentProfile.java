package com.talnolio.jrebel.android;

/**
 * The agent build that is put into the APK.
 */
public final class AgentProfile {
}
