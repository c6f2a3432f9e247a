package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for IntelliJ IDEA's AsyncResult: a result that is done or rejected, later or at once. */
public class AsyncResult<T> {
  private final List<Runnable> whenDone = new ArrayList<Runnable>();
  private boolean done;

  public synchronized AsyncResult<T> doWhenDone(Runnable runnable) {
    if (done) runnable.run(); else whenDone.add(runnable);
    return this;
  }

  public void setDone(T result) {
    List<Runnable> run;
    synchronized (this) {
      done = true;
      run = new ArrayList<Runnable>(whenDone);
      whenDone.clear();
    }
    for (Runnable r : run) r.run();
  }

  public synchronized void setRejected() {
    whenDone.clear();
  }
}
