package org.zeroturnaround.exec;

/**
 * Stand-in for zt-exec's InvalidExitValueException: a process ended with an exit value that was not allowed.
 */
public class InvalidExitValueException extends RuntimeException {
  private final ProcessResult result;

  public InvalidExitValueException(String message, ProcessResult result) {
    super(message);
    this.result = result;
  }

  public ProcessResult getResult() {
    return result;
  }

  public int getExitValue() {
    return result.getExitValue();
  }
}
