package com.talnolio.jrebel.android;

import org.zeroturnaround.exec.ProcessOutput;

/**
 * Checks the output of an SDK tool (zipalign) that may report a failure with a normal exit value.
 */
public final class ToolOutput {

  public static String check(ProcessOutput output) {
    String text = output.getString();
    if (text.contains("ERROR") || text.contains("Unable to")) {
      throw new IllegalStateException(text.trim());
    }
    return text;
  }
}
