package org.zeroturnaround.exec;

import java.util.concurrent.Future;

/**
 * Stand-in for zt-exec's StartedProcess: a running process and the future of its result.
 */
public class StartedProcess {
  private final Process process;
  private final Future<ProcessResult> future;

  StartedProcess(Process process, Future<ProcessResult> future) {
    this.process = process;
    this.future = future;
  }

  public Process getProcess() {
    return process;
  }

  public Future<ProcessResult> getFuture() {
    return future;
  }
}
