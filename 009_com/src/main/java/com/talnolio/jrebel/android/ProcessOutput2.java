package com.talnolio.jrebel.android;

/**
 * The last line read from a long-running output: the agent log's (to resume from) or a process result line.
 */
public final class ProcessOutput2 {
  public volatile String lastLine;
  public volatile String result;
}
