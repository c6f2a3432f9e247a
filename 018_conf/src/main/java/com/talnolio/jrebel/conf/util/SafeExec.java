package com.talnolio.jrebel.conf.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SafeExec {

  /**
   * Execute process and dump output messages to System.out and System.err.
   *
   * @param title process name
   * @param args  command
   * @return {@link Process} instance.
   * @throws IOException exception from process
   */
  public static Process exec(String title, String[] args) throws IOException {
    // Both output streams are drained on their own threads. The caller gets the process back
    // without waiting for it.
    Process process = Runtime.getRuntime().exec(args);
    StreamGobbler s1 = new StreamGobbler(title, process.getInputStream(), System.out);
    StreamGobbler s2 = new StreamGobbler(title, process.getErrorStream(), System.err);
    s1.start();
    s2.start();
    return process;
  }

  /**
   * Returns stdout as lines, each ending in "\n", and blocks until the child closes stdout. Stderr
   * is copied to System.err on a separate thread, so a full error pipe cannot stall the child.
   */
  public static String execAndCaptureOutput(String[] cmdArray) throws IOException {
    Process process = Runtime.getRuntime().exec(cmdArray);
    StreamGobbler s1 = new StreamGobbler("exec", process.getErrorStream(), System.err);
    s1.start();
    StringBuilder out = new StringBuilder();
    InputStreamReader isr = new InputStreamReader(process.getInputStream());
    BufferedReader br = new BufferedReader(isr);
    do {
      String s = br.readLine();
      if (s == null) break;
      out.append(s + "\n");
    } while (true);
    isr.close();
    return out.toString();
  }

}
