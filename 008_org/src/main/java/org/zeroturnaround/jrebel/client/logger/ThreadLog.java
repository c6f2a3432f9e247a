package org.zeroturnaround.jrebel.client.logger;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Writes the stack traces of all threads to the plug-in's log every rebel.log.dump_stack_traces seconds (0: never).
 */
class ThreadLog {
  private static final ThreadLog instance = new ThreadLog();

  private ScheduledExecutorService scheduler;

  static ThreadLog getInstance() {
    return instance;
  }

  synchronized void start() {
    int interval = RebelConf.getInteger("rebel.log.dump_stack_traces", 0);
    if (interval <= 0 || scheduler != null) {
      return;
    }
    scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "JRebel-ThreadLog");
      t.setDaemon(true);
      return t;
    });
    scheduler.scheduleAtFixedRate(ThreadLog::dump, interval, interval, TimeUnit.SECONDS);
  }

  private static void dump() {
    StringBuilder buf = new StringBuilder("Thread dump:\n");
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      buf.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
      for (StackTraceElement element : e.getValue()) {
        buf.append("\tat ").append(element).append('\n');
      }
    }
    Log.getInstance(ThreadLog.class).info(buf.toString());
  }
}
