/*
 * Runs the dx dexer inside the current JVM and reports failures the same way as the external
 * runner. Standard output and error share one buffer. A non-zero result is wrapped in a process
 * result so that ExternalDexer.checkResult can classify it, and its null heap argument means
 * memory errors are never classified as such.
 */
package com.talnolio.jrebel.android;

import com.android.dx.command.dexer.Main;
import com.zt.jrebel.android.service.dex.DexClassException;
import com.zt.jrebel.android.service.dex.DexException;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessOutput;
import org.zeroturnaround.exec.ProcessResult;

public class InProcessDexer implements DexRunner {

  private static final Logger LOG = LoggerFactory.getLogger(InProcessDexer.class);

  @Override
  public final void run(List<String> inputs, CancellationToken token)
      throws DexClassException, DexException, IOException {
    LOG.debug("Executing Dexer {}", inputs);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(out);
    // The inputs are given to dx as its whole argument list.
    int result = new Main().runDx(inputs.toArray(new String[inputs.size()]), ps, ps);
    // Closing the print stream flushes it, so the buffer holds all output before it is read.
    ps.close();
    ProcessOutput processOutput = new ProcessOutput(out.toByteArray());
    LOG.debug("Dexer finished with exit code {}: {}", result, processOutput.getString());
    if (result != 0) {
      ProcessResult processResult = new ProcessResult(result, processOutput);
      InvalidExitValueException exception =
          new InvalidExitValueException("Unexpected exit value: " + result, processResult);
      ExternalDexer.checkResult(exception, null);
    }
  }
}
