package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.Attachment;

/** Stand-in for IntelliJ IDEA's LogMessage: an error as the IDE's error reporter shows it. */
public class LogMessage {
  private final Throwable throwable;
  private final String message;

  private LogMessage(Throwable throwable, String message) {
    this.throwable = throwable;
    this.message = message;
  }

  public static LogMessage createEvent(Throwable throwable, String message, Attachment... attachments) {
    return new LogMessage(throwable, message);
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public String getMessage() {
    return message;
  }
}
