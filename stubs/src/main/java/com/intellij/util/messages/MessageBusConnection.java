package com.intellij.util.messages;

/** Stand-in for IntelliJ IDEA's MessageBusConnection. */
public class MessageBusConnection {
  private volatile boolean connected = true;

  private final java.util.Map<Topic<?>, Object> subscriptions = new java.util.concurrent.ConcurrentHashMap<Topic<?>, Object>();

  public <L> void subscribe(Topic<L> topic, L handler) {
    subscriptions.put(topic, handler);
  }

  /** The handler subscribed to the topic while connected, else null. */
  public <L> L getHandler(Topic<L> topic) {
    return connected ? topic.getListenerClass().cast(subscriptions.get(topic)) : null;
  }

  public void disconnect() {
    connected = false;
  }

  public boolean isConnected() {
    return connected;
  }
}
