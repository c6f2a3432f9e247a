package org.zeroturnaround.exec.stream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for zt-exec's LogOutputStream: an output stream that hands on each line written to it.
 */
public abstract class LogOutputStream extends OutputStream {
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();

  @Override
  public void write(int b) {
    if (b == '\n') {
      flushLine();
    } else if (b != '\r') {
      line.write(b);
    }
  }

  @Override
  public void close() {
    if (line.size() > 0) {
      flushLine();
    }
  }

  private void flushLine() {
    processLine(new String(line.toByteArray(), StandardCharsets.UTF_8));
    line.reset();
  }

  protected abstract void processLine(String line);
}
