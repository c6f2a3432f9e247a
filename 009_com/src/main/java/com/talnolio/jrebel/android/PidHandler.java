/*
 * Supplies the current process ID and terminates another process by its ID.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface PidHandler {

  void terminate(int pid) throws IOException, InterruptedException, TimeoutException;

  int getPid();
}
