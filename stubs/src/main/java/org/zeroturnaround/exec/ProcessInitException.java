package org.zeroturnaround.exec;

import java.io.IOException;

/**
 * Stand-in for zt-exec's ProcessInitException (the maker's library, not fetched): a process that could not start,
 * with the OS error code from the JDK's message ("error=2, ...").
 */
public class ProcessInitException extends IOException {
  private final int errorCode;

  public ProcessInitException(String message, Throwable cause, int errorCode) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
