package org.zeroturnaround.exec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for zt-exec's ProcessOutput (the maker's library, not fetched): the output a process wrote.
 */
public class ProcessOutput {
  private final byte[] bytes;

  public ProcessOutput(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public String getString() {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public List<String> getLines() {
    String string = getString();
    return string.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(string.split("\\r?\\n")));
  }
}
