package org.zeroturnaround.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for zt-exec's ProcessExecutor (the maker's library, not fetched), over ProcessBuilder: runs a command,
 * copies its output (stdout and stderr together) to the redirect stream and, if asked, keeps it; checks the exit value
 * and the time-out.
 */
public class ProcessExecutor {
  private static final Pattern ERROR_CODE = Pattern.compile("error=(\\d+)");
  private final List<String> command = new ArrayList<>();
  private boolean readOutput;
  private OutputStream redirectOutput;
  private boolean exitValueNormal;
  private long timeoutMillis;
  private File directory;
  private MessageLogger messageLogger = MessageLoggers.DEBUG;

  public ProcessExecutor(String... command) {
    this.command.addAll(Arrays.asList(command));
  }

  public ProcessExecutor(List<String> command) {
    this.command.addAll(command);
  }

  public ProcessExecutor command(String... command) {
    this.command.clear();
    this.command.addAll(Arrays.asList(command));
    return this;
  }

  public ProcessExecutor command(List<String> command) {
    this.command.clear();
    this.command.addAll(command);
    return this;
  }

  public List<String> getCommand() {
    return command;
  }

  public ProcessExecutor directory(File directory) {
    this.directory = directory;
    return this;
  }

  public ProcessExecutor readOutput(boolean readOutput) {
    this.readOutput = readOutput;
    return this;
  }

  public ProcessExecutor redirectOutput(OutputStream output) {
    this.redirectOutput = output;
    return this;
  }

  public ProcessExecutor exitValueNormal() {
    this.exitValueNormal = true;
    return this;
  }

  public ProcessExecutor timeout(long timeout, TimeUnit unit) {
    this.timeoutMillis = unit.toMillis(timeout);
    return this;
  }

  public ProcessExecutor setMessageLogger(MessageLogger messageLogger) {
    this.messageLogger = messageLogger;
    return this;
  }

  public StartedProcess start() throws IOException {
    messageLogger.message("Executing {}.", command);
    final Process process;
    try {
      process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
    } catch (IOException e) {
      Matcher matcher = ERROR_CODE.matcher(String.valueOf(e.getMessage()));
      throw new ProcessInitException("Could not execute " + command + ": " + e.getMessage(), e,
          matcher.find() ? Integer.parseInt(matcher.group(1)) : -1);
    }
    process.getOutputStream().close();
    FutureTask<ProcessResult> future = new FutureTask<>(() -> {
      ByteArrayOutputStream kept = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      try (InputStream in = process.getInputStream()) {
        for (int n; (n = in.read(buffer)) != -1; ) {
          if (readOutput) {
            kept.write(buffer, 0, n);
          }
          if (redirectOutput != null) {
            redirectOutput.write(buffer, 0, n);
          }
        }
      } finally {
        if (redirectOutput != null) {
          redirectOutput.flush();
        }
      }
      ProcessResult result = new ProcessResult(process.waitFor(), readOutput ? new ProcessOutput(kept.toByteArray()) : null);
      if (exitValueNormal && result.getExitValue() != 0) {
        throw new InvalidExitValueException("Unexpected exit value: " + result.getExitValue() + " of " + command
            + (readOutput ? ", output was " + kept.size() + " bytes:\n" + result.getOutput().getString() : ""), result);
      }
      return result;
    });
    Thread thread = new Thread(future, "ProcessExecutor " + command.get(0));
    thread.setDaemon(true);
    thread.start();
    return new StartedProcess(process, future);
  }

  public ProcessResult execute() throws IOException, InterruptedException, TimeoutException, InvalidExitValueException {
    StartedProcess started = start();
    try {
      return timeoutMillis > 0 ? started.getFuture().get(timeoutMillis, TimeUnit.MILLISECONDS) : started.getFuture().get();
    } catch (TimeoutException e) {
      started.getProcess().destroyForcibly();
      throw new TimeoutException("Timed out waiting for " + command + " to finish, timeout: " + timeoutMillis + " ms");
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof InvalidExitValueException) {
        throw (InvalidExitValueException) cause;
      }
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      throw new IllegalStateException(cause);
    }
  }
}
