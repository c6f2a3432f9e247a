/*
 * Runs the dx dexer as a separate java process and turns a failed run into typed exceptions. run
 * builds the command line from the current Java home, an optional heap limit and the dexer jar,
 * then executes it with a ten minute timeout. On a non-zero exit, checkResult parses the captured
 * output and picks an out-of-memory, VM start-up, per-class or generic dex exception.
 * InProcessDexer reuses checkResult for in-process runs.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.dex.DexClassException;
import com.zt.jrebel.android.service.dex.DexException;
import com.zt.jrebel.android.service.dex.DexOutOfMemoryException;
import com.zt.jrebel.android.service.dex.DexVmInitException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessOutput;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

public class ExternalDexer implements DexRunner {

  private static final Logger LOG = LoggerFactory.getLogger(ExternalDexer.class);

  /**
   * Matches the JVM start-up message about a heap it cannot reserve; group 1 holds the whole
   * message.
   */
  private static final Pattern heapErrorPattern =
      Pattern.compile("(Could not reserve enough space for .* object heap)");

  private final Path jarPath;
  private final String maxHeap;

  public ExternalDexer(Path jarPath, String maxHeap) {
    this.jarPath = jarPath;
    this.maxHeap = maxHeap;
  }

  @Override
  public final void run(List<String> inputs, CancellationToken token)
      throws DexClassException, DexException, IOException {
    List<String> command = new ArrayList<String>();

    String java;
    // Uses the java binary under the running JVM's home when its bin directory exists, and
    // otherwise whatever "java" resolves to on the PATH.
    if (SystemUtils.JAVA_HOME != null) {
      File javaHome = new File(SystemUtils.JAVA_HOME);
      File javaBin = new File(javaHome, "bin");
      if (javaBin.isDirectory()) {
        java = new File(javaBin, "java").getPath();
      } else {
        java = "java";
      }
    } else {
      java = "java";
    }
    command.add(java);

    // For a maxHeap of "1g" this adds -Xmx1g.
    if (maxHeap != null) {
      command.add("-Xmx" + maxHeap);
    }
    command.add("-jar");
    command.add(jarPath.toString());
    command.add("--dex");

    // Caller inputs follow --dex in their given order.
    command.addAll(inputs);

    ProcessExecutor executor = new ProcessExecutor(command)
        .redirectOutput(Slf4jStream.ofCaller().asDebug()).readOutput(true).exitValueNormal()
        .timeout(10, TimeUnit.MINUTES);
    try {
      ProcessRunner.execute(executor, token);
    } catch (InvalidExitValueException failure) {
      // Only a non-zero exit is translated here; any other exception from execute leaves run
      // unchanged.
      checkResult(failure, maxHeap);
    }
  }

  /**
   * Always throws, since every path ends in one of four exceptions. The leading "UNEXPECTED
   * TOP-LEVEL EXCEPTION:" and "UNEXPECTED TOP-LEVEL ERROR:" markers are stripped first. Memory
   * errors are detected only when maxHeap is non-null, so a caller passing null never gets
   * DexOutOfMemoryException.
   */
  static void checkResult(InvalidExitValueException failure, String maxHeap)
      throws DexClassException, DexException, IOException {
    String errorMessage =
        StringUtils.removeStart(failure.getResult().getOutput().getString().trim(),
                                "UNEXPECTED TOP-LEVEL EXCEPTION:").trim();
    errorMessage = StringUtils.removeStart(errorMessage, "UNEXPECTED TOP-LEVEL ERROR:").trim();

    if (maxHeap != null) {
      String memoryError = null;
      // An OutOfMemoryError report takes priority over the heap-reservation pattern. The first
      // line naming it becomes the message, with the configured heap appended, e.g.
      // "java.lang.OutOfMemoryError: Java heap space, max heap size was 1g".
      if (errorMessage.contains("java.lang.OutOfMemoryError:")) {
        BufferedReader reader = new BufferedReader(new StringReader(errorMessage));
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.contains("java.lang.OutOfMemoryError:")) {
            memoryError = line;
            break;
          }
        }
      } else {
        Matcher matcher = heapErrorPattern.matcher(errorMessage);
        if (matcher.find() && matcher.groupCount() == 1) {
          memoryError = matcher.group(1);
        }
      }

      if (memoryError != null) {
        throw new DexOutOfMemoryException(memoryError + ", max heap size was " + maxHeap);
      }
    }

    // Checked after the memory test, so when a heap limit is set, a VM that cannot reserve its
    // heap is reported as out of memory rather than as a start-up failure.
    if (errorMessage.startsWith("Error occurred during initialization of VM")
        || errorMessage.startsWith("Error: Could not create the Java Virtual Machine.")) {
      throw new DexVmInitException("Dexer failed: " + errorMessage);
    }

    // The class is looked up in the full original output, not in the stripped message.
    String failingClass = findFailingClass(failure.getResult().getOutput());
    if (failingClass != null) {
      throw new DexClassException(errorMessage, failingClass);
    } else {
      throw new DexException(errorMessage);
    }
  }

  /**
   * Keeps the last line of the form "...while processing X.class", so "...while processing
   * com/a/B.class" yields "com/a/B.class"; returns null when no line matches.
   */
  private static String findFailingClass(ProcessOutput output) {
    String failingClass = null;
    for (String line : output.getLines()) {
      String prefix = "...while processing ";
      if (line.startsWith(prefix) && line.endsWith(".class")) {
        failingClass = line.substring(prefix.length());
      }
    }
    return failingClass;
  }
}
