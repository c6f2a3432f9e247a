/*
 * Reports the current process id and stops another process by id if it is still alive. A graceful
 * stop gets up to 30 seconds, and a forced kill then gets up to 10 more. Errors from the liveness
 * check become an Exit carrying guidance when wmic.exe cannot be started on Windows, and an
 * IllegalStateException otherwise.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.Exit;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessInitException;
import org.zeroturnaround.process.PidProcess;
import org.zeroturnaround.process.PidUtil;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.SystemProcess;
import org.zeroturnaround.process.WindowsProcess;

public class ProcessChecker implements PidHandler {

  private static final Logger log = LoggerFactory.getLogger(ProcessChecker.class);

  @Override
  public final int getPid() {
    return PidUtil.getMyPid();
  }

  @Override
  public final void terminate(int pid) throws IOException, InterruptedException, TimeoutException {
    PidProcess process = Processes.newPidProcess(pid);
    // Nothing happens when the process has already ended.
    if (isProcessAlive(pid, process)) {
      log.info("Service is already started in another process with PID {}.", pid);
      log.info("Stopping running service process.");

      ProcessUtil.destroyGracefullyOrForcefullyAndWait(process, 30, TimeUnit.SECONDS, 10, TimeUnit.SECONDS);
    }
  }

  /**
   * For a WindowsProcess a ProcessInitException with error code 2 is reported as wmic.exe not
   * found, together with the current PATH, so the user can repair the setup. Every other failure
   * is wrapped with the PID.
   */
  private static boolean isProcessAlive(final int pid, SystemProcess process) {
    try {
      return process.isAlive();
    } catch (Exception e) {
      if (process instanceof WindowsProcess &&
          e instanceof ProcessInitException &&
          ((ProcessInitException) e).getErrorCode() == 2) {
        throw new Exit("wmic.exe is not found using PATH environment variable.\n" +
            "Please fix the configuration or restore this file into your system.\n" +
            "PATH=" + System.getenv("PATH"));
      }

      throw new IllegalStateException("Failed to check if service with PID " + pid + " is running", e);
    }
  }
}
