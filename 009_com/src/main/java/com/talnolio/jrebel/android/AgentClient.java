package com.talnolio.jrebel.android;

/**
 * The service's connection to the agent in the app on the device.
 */
public class AgentClient {
}
