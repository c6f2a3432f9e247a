/*
 * Copies a process stream line by line to a print stream on its own thread, prefixing each line
 * with the bracketed name. SafeExec starts one for each process stream it does not read itself.
 */
package com.talnolio.jrebel.conf.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Simple class for swallowing and reading output streams from processes.
 *
 */
public class StreamGobbler implements Runnable {

  private final String   name;
  private final InputStream is;
  private final PrintStream  os;
  private       Thread   thread;

  public StreamGobbler(String name, InputStream is, PrintStream os) {
    this.name = name;
    this.is = is;
    this.os = os;
  }

  /**
   * Each call creates and starts a new named thread that runs the copy loop below.
   */
  public void start() {
    this.thread =  new java.lang.Thread(this, "Stream Gobbler [" + name + "]");
    this.thread.start();
  }
  
  public void run() {
    try {
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      do {
        String s = br.readLine();
        if (s == null) break;
        os.println("[" + this.name + "] " + s);
      } while (true);
        
      is.close();
      
    } catch (Exception ex) {
      // Read errors are printed to the same output stream with a stack trace, not thrown to the
      // caller.
      os.println("Problem reading stream " + this.name + "... :" + ex);
      ex.printStackTrace(os);
    }
  }
}
