package org.zeroturnaround.process;

/**
 * Stand-in for zt-process-killer's Processes: makes SystemProcess objects.
 */
public class Processes {

  public static PidProcess newPidProcess(int pid) {
    return System.getProperty("os.name").startsWith("Windows") ? new WindowsProcess(pid) : new PidProcess(pid);
  }

  public static SystemProcess newStandardProcess(Process process) {
    return new PidProcess(process.pid());
  }
}
