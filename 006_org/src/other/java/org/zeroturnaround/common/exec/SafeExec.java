/*
 * Runs an external command through zt-exec's ProcessExecutor and returns its exit code, standard
 * output and standard error as an ExecResult. Standard output is logged at debug and also read
 * back as UTF-8. Standard error is logged at info and copied into a buffer decoded with the
 * configured charset or the platform default. A failure carrying an invalid exit value is still
 * returned as a result, while interruption and timeout become IOException. The chained setters
 * configure the timeout and working directory; the static helpers use a fresh instance with no
 * timeout, no working directory and the default charset.
 */
package org.zeroturnaround.common.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.stream.slf4j.Slf4jDebugOutputStream;
import org.zeroturnaround.exec.stream.slf4j.Slf4jInfoOutputStream;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SafeExec {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SafeExec.class);

  private static final Map<String, String> EMPTY_ENV = Collections.<String, String>emptyMap();

  public static class ExecResult {

    public final int exitCode;
    public final String output;
    public final String errorOutput;

    public ExecResult(int exitCode, String output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }

    public String lastLineOfOutput() {
      String trimmedString = this.output.trim();
      int lastLine = trimmedString.lastIndexOf('\n');
      // For output "a\nb\n", trimming gives "a\nb", the last newline is at index 1, and "b" is
      // returned; output with no newline is returned whole after trimming.
      return lastLine > -1 ? trimmedString.substring(lastLine + 1).trim() : trimmedString;
    }
  }

  private final String charset;
  private long timeOutInMs;
  private File workDir;

  public SafeExec(String charset) {
    this.charset = charset;
  }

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

  public static ExecResult execute(Map<String, String> env, String... cmdArray) throws IOException {
    return new SafeExec(null).exec(env, cmdArray);
  }

  public ExecResult exec(String... cmdArray) throws IOException {
    return exec(EMPTY_ENV, cmdArray);
  }

  private ExecResult exec(Map<String, String> env, String... cmdArray) throws IOException {
    // The buffer is created before the executor so that both the success path and the
    // invalid-exit-value path read the same copy of standard error.
    ByteArrayOutputStream error = new ByteArrayOutputStream();
    try {
      ProcessExecutor executor = createExecutor(env, cmdArray, error);
      ProcessResult result = executor.execute();

      return this.mapResult(result, error);
    } catch (InvalidExitValueException e1) {
      // The exception still carries the process result, so it is mapped exactly like a normal run
      // instead of being thrown.
      return this.mapResult(e1.getResult(), error);
    } catch (InterruptedException | TimeoutException e1) {
      // Only the message is kept, and the original exception is not attached as the cause.
      throw new IOException(e1.getMessage());
    }
  }

  private ProcessExecutor createExecutor(Map<String, String> env, String[] cmdArray, ByteArrayOutputStream error) {
    log.debug("Starting process: {}", Arrays.toString(cmdArray));
    // destroyOnExit kills the child process if the JVM shuts down first; readOutput(true) keeps
    // standard output for outputUTF8 while it is also sent to the debug log.
    ProcessExecutor executor = new ProcessExecutor()
        .destroyOnExit()
        .environment(env)
        .command(cmdArray)
        .directory(this.workDir)
        .readOutput(true)
        .redirectOutput(new Slf4jDebugOutputStream(log.getSlf4jLogger()))
        .redirectError(new Slf4jInfoOutputStream(log.getSlf4jLogger()))
        .redirectErrorAlsoTo(error);

    // The field defaults to 0, so zero or a negative value leaves the process with no timeout.
    if (this.timeOutInMs > 0) {
      executor.timeout(this.timeOutInMs, TimeUnit.MILLISECONDS);
    }
    return executor;
  }


  private ExecResult mapResult(ProcessResult result, ByteArrayOutputStream error) throws UnsupportedEncodingException {
    String stdOut = result.outputUTF8();
    // A null charset, as the static helpers use, decodes standard error with the platform default.
    String errOut = charset != null ? error.toString(this.charset) : error.toString();
    int exitVal = result.getExitValue();
    return new ExecResult(exitVal, stdOut, errOut);
  }
}
