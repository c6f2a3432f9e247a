package org.zeroturnaround.process;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for zt-process-killer's PidProcess: a process known by its PID, over the JDK's ProcessHandle.
 */
public class PidProcess implements SystemProcess {
  private final long pid;

  PidProcess(long pid) {
    this.pid = pid;
  }

  private Optional<ProcessHandle> handle() {
    return ProcessHandle.of(pid);
  }

  public boolean isAlive() {
    return handle().map(ProcessHandle::isAlive).orElse(false);
  }

  public SystemProcess destroyGracefully() {
    handle().ifPresent(ProcessHandle::destroy);
    return this;
  }

  public SystemProcess destroyForcefully() {
    handle().ifPresent(ProcessHandle::destroyForcibly);
    return this;
  }

  public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    while (isAlive()) {
      if (System.nanoTime() > deadline) {
        return false;
      }
      Thread.sleep(50);
    }
    return true;
  }

  @Override
  public String toString() {
    return "Process(pid=" + pid + ")";
  }
}
