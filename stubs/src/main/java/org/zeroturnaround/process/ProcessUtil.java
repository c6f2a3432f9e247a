package org.zeroturnaround.process;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for zt-process-killer's ProcessUtil.
 */
public class ProcessUtil {

  /** Asks the process to stop, waits, then kills it and waits; TimeoutException if it still runs. */
  public static void destroyGracefullyOrForcefullyAndWait(SystemProcess process, long gracefulTimeout, TimeUnit gracefulUnit,
      long forcefulTimeout, TimeUnit forcefulUnit) throws IOException, InterruptedException, TimeoutException {
    process.destroyGracefully();
    if (process.waitFor(gracefulTimeout, gracefulUnit)) {
      return;
    }
    process.destroyForcefully();
    if (!process.waitFor(forcefulTimeout, forcefulUnit)) {
      throw new TimeoutException("Could not destroy " + process);
    }
  }
}
