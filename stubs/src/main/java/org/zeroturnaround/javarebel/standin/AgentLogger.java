/*
 * Stand-in for the JRebel agent's log: errors and warnings go to stderr, echoes to stdout; the rest only with
 * -Drebel.log=true (trace with -Drebel.log.trace=true). Stop watches log at trace level.
 */
package org.zeroturnaround.javarebel.standin;

import java.io.PrintStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

public class AgentLogger implements Logger {

  private final String prefix;

  public AgentLogger(String prefix) {
    this.prefix = prefix;
  }

  public void log(String message) {
    if (isEnabled()) print(System.err, "", message);
  }

  public void trace(String message, Object... args) {
    if (isTraceEnabled()) print(System.err, "TRACE ", message, args);
  }

  public void debug(String message, Object... args) {
    if (isEnabled()) print(System.err, "DEBUG ", message, args);
  }

  public void info(String message, Object... args) {
    if (isEnabled()) print(System.err, "INFO ", message, args);
  }

  public void infoEcho(String message, Object... args) {
    print(System.out, "", message, args);
  }

  public void warn(String message, Object... args) {
    print(System.err, "WARN ", message, args);
  }

  public void warnEcho(String message, Object... args) {
    print(System.out, "WARN ", message, args);
  }

  public void error(String message, Object... args) {
    print(System.err, "ERROR ", message, args);
  }

  public void errorEcho(String message, Object... args) {
    print(System.out, "ERROR ", message, args);
  }

  public void error(Throwable e) {
    print(System.err, "ERROR ", String.valueOf(e), e);
  }

  public boolean isEnabled() {
    return Boolean.getBoolean("rebel.log") || isTraceEnabled();
  }

  public boolean isInfoEnabled() {
    return isEnabled();
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("rebel.log.trace");
  }

  public Logger productPrefix(String name) {
    return new AgentLogger(name);
  }

  public StopWatch createStopWatch(final String name) {
    final long start = System.nanoTime();
    return new StopWatch() {
      public void stop() {
        trace("{} took {} ms", name, (System.nanoTime() - start) / 1000000);
      }
    };
  }

  private void print(PrintStream out, String level, String message, Object... args) {
    StringBuilder sb = new StringBuilder(prefix).append(": ").append(level);
    int from = 0;
    int arg = 0;
    for (int at; message != null && (at = message.indexOf("{}", from)) >= 0 && arg < args.length; from = at + 2) {
      sb.append(message, from, at).append(args[arg++]);
    }
    sb.append(message == null ? "null" : message.substring(from));
    out.println(sb);
    if (args.length > arg && args[args.length - 1] instanceof Throwable) {
      ((Throwable) args[args.length - 1]).printStackTrace(out);
    }
  }
}
