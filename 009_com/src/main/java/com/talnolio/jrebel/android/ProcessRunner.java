/*
 * Runs an external process through ProcessExecutor, tied to a cancellation token. Cancellation
 * before start prevents the launch, and cancellation while running destroys the process.
 * Cancellation found after exit turns the result into a CancellationException. Checked failures
 * are rethrown unchecked.
 */
package com.talnolio.jrebel.android;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.StartedProcess;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.SystemProcess;

public class ProcessRunner {

  private static final Logger log = LoggerFactory.getLogger(ProcessRunner.class);

  public static ProcessResult execute(ProcessExecutor executor, final CancellationToken token) {
    try {
      token.throwIfCancelled();
      final StartedProcess process = executor.start();
      final Process javaProcess = process.getProcess();
      // The listener runs on the cancelling thread. If the token was cancelled after the first
      // check, it runs at once here.
      token.addListener(new Runnable() {
        @Override
        public final void run() {
          SystemProcess systemProcess = Processes.newStandardProcess(javaProcess);
          log.debug("Destroying {} as it was cancelled.", systemProcess);
          try {
            systemProcess.destroyGracefully();
            // After a graceful request, waits up to 30 seconds for exit, then destroys the process
            // forcefully and waits up to 10 seconds more. Failures here are only logged.
            ProcessUtil.destroyGracefullyOrForcefullyAndWait(systemProcess, 30, TimeUnit.SECONDS, 10, TimeUnit.SECONDS);
          } catch (Exception e) {
            log.debug("Could not destroy {}", systemProcess, e);
          }
        }
      });
      Future<ProcessResult> future = process.getFuture();
      ProcessResult result;
      try {
        result = future.get();
      } catch (ExecutionException e) {
        // A destroyed process can end with an exit value the executor rejects. When the token is
        // cancelled, that error is attached as suppressed to the CancellationException instead of
        // being reported.
        if (e.getCause() instanceof InvalidExitValueException) {
          try {
            token.throwIfCancelled();
          } catch (Exception cancelled) {
            log.debug("Ignoring invalid exit value as the process was cancelled.");
            cancelled.addSuppressed(e.getCause());
            throw cancelled;
          }
          // Not cancelled: the exit value error is rethrown unwrapped. Other execution failures
          // keep their ExecutionException wrapper.
          throw (InvalidExitValueException) e.getCause();
        }
        throw e;
      }
      // Catches a cancellation that arrived while the process was finishing normally.
      token.throwIfCancelled();
      return result;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
