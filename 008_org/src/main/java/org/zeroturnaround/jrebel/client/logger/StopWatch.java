package org.zeroturnaround.jrebel.client.logger;

/** Times a piece of work and writes how long it took to the debug log when stopped. */
public class StopWatch {
  private final Log log;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Log log, String name) {
    this.log = log;
    this.name = name;
  }

  public long stop() {
    long millis = (System.nanoTime() - start) / 1000000;
    log.debug("{} took {} ms", name, millis);
    return millis;
  }
}
