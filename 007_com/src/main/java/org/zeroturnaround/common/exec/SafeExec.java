package org.zeroturnaround.common.exec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * utility class for executing external processes.
 */
public class SafeExec {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SafeExec.class);
  /**
   * Despite the name, this map holds one entry: JAVA_TOOL_OPTIONS set to blank. Because the
   * environment is cleared, child processes get only this variable.
   */
  private static final Map<String, String> EMPTY_ENV = new HashMap<String, String>();
  static {
    EMPTY_ENV.put("JAVA_TOOL_OPTIONS", "");
  }

  private final String charset;
  private long timeOutInMs;
  private File workDir;

  
  public static class ExecResult {
    public final int exitCode;
    public final String output;
    public final String errorOutput;
    public ExecResult(int exitCode, String output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }

    /**
     * For example, "a\nb\n" trims to "a\nb", which gives "b". Output with no newline is returned
     * whole after trimming.
     */
    public String lastLineOfOutput() {
      String trimmed = output.trim();
      int lastLine = trimmed.lastIndexOf('\n');
      return lastLine > -1 ? trimmed.substring(lastLine + 1).trim() : trimmed;
    }
  }
  
  /**
   * @param charset optional java charset for decoding the output (or null)
   */
  public SafeExec(String charset) {
    this.charset = charset;
  }
  
  /**
   * @param timeOut millis, defaults to UNLIMITED
   */
  public SafeExec setTimeOutInMs(long timeOut) {
    this.timeOutInMs = timeOut;
    return this;
  }
  
  public SafeExec setWorkDir(File workDir) {
    this.workDir = workDir;
    return this;
  }
  
  public static ExecResult execute(String... cmdArray) throws IOException {
    return execute(EMPTY_ENV, cmdArray);
  }
  
  /**
   * Calls {@code {@link SafeExec#exec(Map, String[])}} with default charset and returns its result.
   * 
   * @param env process environment vars
   * @param cmdArray the command line
   * @return ExecResult
   * @throws IOException
   */
  public static ExecResult execute(Map<String, String> env, String... cmdArray) throws IOException {
    return new SafeExec(null).exec(env, cmdArray);
  }
  
  /**
   * Calls {@code {@link SafeExec#exec(Map, String[])}} with the default env, which only blanks JAVA_TOOL_OPTIONS.
   * 
   * @param cmdArray
   * @return {@link ExecResult}
   * @throws IOException
   */
  public ExecResult exec(String... cmdArray) throws IOException {
    return exec(EMPTY_ENV, cmdArray);
  }

  /**
   * Simple process exec wrapper that collects stdout/err in String directly.
   * 
   * @param env environment map, size 0 start with no env vars - null fail fast
   * @param cmdArray
   * @return {@link ExecResult}
   * @throws IOException on process issues
   */
  public ExecResult exec(Map<String, String> env, String... cmdArray) throws IOException {
    log.debug("Starting process: {}", Arrays.toString(cmdArray));
    
    // have to wrap the two Strings because they're used from the temp threads
    final StringBuffer stdOut = new StringBuffer();
    final StringBuffer errOut = new StringBuffer();
    
    try {
      ProcessBuilder pb = new ProcessBuilder(cmdArray);
      if (workDir != null) {
        pb.directory(workDir);
      }
      // The child sees only the entries of env, since nothing is inherited from this process's
      // environment. A null env throws at putAll before any process starts.
      pb.environment().clear();
      pb.environment().putAll(env);
      
      Process p = pb.start();
      // Both streams are drained on their own threads so the child cannot stall on a full output
      // pipe while we wait for it.
      Thread input = processInputStream(p.getInputStream(), stdOut);
      Thread error = processInputStream(p.getErrorStream(), errOut);
      // A timeout of 0 means no limit.
      if (timeOutInMs == 0) {
        p.waitFor();
      }
      else if (!p.waitFor(timeOutInMs, TimeUnit.MILLISECONDS)) {
        log.warn("The process didn't finish in {} ms", timeOutInMs);
        p.destroyForcibly();
      }
      // Joins are capped at 2 s each, so output still being read after that is cut short.
      input.join(2000);
      error.join(2000);
      return new ExecResult(p.exitValue(), stdOut.toString(), errOut.toString());
    }
    catch (InterruptedException e) {
      // Only the message is kept; the InterruptedException itself is not attached as the cause.
      throw new IOException(e.getMessage());
    }
  }

  private Thread processInputStream(final InputStream src, final StringBuffer dest) {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try (Scanner sc = (charset == null ? new Scanner(src) : new Scanner(src, charset))) {
          while (sc.hasNextLine()) {
            String line = sc.nextLine();
            log.debug(line);
            // Lines are rejoined with '\n' whatever the original separator was, and a trailing
            // '\n' is always added.
            dest.append(line).append('\n');
          }
        } catch (Exception e) {
          log.warn(e.getMessage(), e);
        }
      }});
    // Daemon threads, so a reader stuck on an open stream never keeps the JVM alive.
    t.setDaemon(true);
    t.setName("jr-exec-is");
    t.start();
    return t;
  }
}
