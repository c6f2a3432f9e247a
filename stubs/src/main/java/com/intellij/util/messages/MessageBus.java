package com.intellij.util.messages;

/** Stand-in for IntelliJ IDEA's MessageBus of a project: connections to its topics (no topic is published here). */
public class MessageBus {
  public MessageBusConnection connect() {
    return new MessageBusConnection();
  }
}
