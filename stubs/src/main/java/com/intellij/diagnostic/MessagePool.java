package com.intellij.diagnostic;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for IntelliJ IDEA's MessagePool: the IDE's fatal errors (the red icon of the status bar), printed and kept. */
public class MessagePool {
  private static final MessagePool INSTANCE = new MessagePool();

  private final List<LogMessage> fatalErrors = new ArrayList<LogMessage>();

  public static MessagePool getInstance() {
    return INSTANCE;
  }

  public synchronized void addIdeFatalMessage(LogMessage event) {
    System.err.println("IDE fatal error: " + event.getMessage());
    event.getThrowable().printStackTrace();
    fatalErrors.add(event);
  }

  public synchronized List<LogMessage> getFatalErrors() {
    return new ArrayList<LogMessage>(fatalErrors);
  }
}
