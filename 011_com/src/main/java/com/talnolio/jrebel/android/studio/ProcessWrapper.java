package com.talnolio.jrebel.android.studio;

/**
 * The JVM process of a warm-up service.
 */
public class ProcessWrapper {
  private final Process process;

  public ProcessWrapper(Process process) {
    this.process = process;
  }

  public Process getProcess() {
    return process;
  }
}
