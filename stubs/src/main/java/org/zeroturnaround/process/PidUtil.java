package org.zeroturnaround.process;

/**
 * Stand-in for zt-process-killer's PidUtil.
 */
public class PidUtil {

  public static int getMyPid() {
    return (int) ProcessHandle.current().pid();
  }
}
