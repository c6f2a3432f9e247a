package com.intellij.util.messages;

/** Stand-in for IntelliJ IDEA's Topic: a named kind of message bus event with its listener type. */
public class Topic<L> {
  private final String name;
  private final Class<L> listenerClass;

  public Topic(String name, Class<L> listenerClass) {
    this.name = name;
    this.listenerClass = listenerClass;
  }

  public String getDisplayName() {
    return name;
  }

  public Class<L> getListenerClass() {
    return listenerClass;
  }
}
