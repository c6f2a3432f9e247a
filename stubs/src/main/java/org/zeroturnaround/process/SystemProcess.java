package org.zeroturnaround.process;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for zt-process-killer's SystemProcess (the maker's library, not fetched): a process of this machine.
 */
public interface SystemProcess {

  boolean isAlive() throws IOException, InterruptedException;

  SystemProcess destroyGracefully() throws IOException, InterruptedException;

  SystemProcess destroyForcefully() throws IOException, InterruptedException;

  boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException;
}
