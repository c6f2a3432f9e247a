package org.zeroturnaround.exec;

/**
 * Stand-in for zt-exec's ProcessResult: exit value and output of a finished process.
 */
public class ProcessResult {
  private final int exitValue;
  private final ProcessOutput output;

  public ProcessResult(int exitValue, ProcessOutput output) {
    this.exitValue = exitValue;
    this.output = output;
  }

  public int getExitValue() {
    return exitValue;
  }

  public ProcessOutput getOutput() {
    if (output == null) {
      throw new IllegalStateException("Process output was not read. To enable output reading please call ProcessExecutor.readOutput(true) before starting the process.");
    }
    return output;
  }

  @Override
  public String toString() {
    return "exit value " + exitValue;
  }
}
