package org.zeroturnaround.process;

/**
 * Stand-in for zt-process-killer's WindowsProcess: a PID process on Windows.
 */
public class WindowsProcess extends PidProcess {
  WindowsProcess(long pid) {
    super(pid);
  }
}
