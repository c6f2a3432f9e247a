package com.intellij.util.messages;

/** Stand-in for IntelliJ IDEA's MessageBusConnection. */
public class MessageBusConnection {
  private volatile boolean connected = true;

  public void disconnect() {
    connected = false;
  }

  public boolean isConnected() {
    return connected;
  }
}
