package org.zeroturnaround.jrebel.ide.common.pluto;

/**
 * Reads one line of a setup manual: a command (a line that starts with "$ ") or a text, where *words* are bold.
 */
public final class StepParser {

  private static final String CODE_PREFIX = "$ ";

  private StepParser() {
  }

  public static Result parse(String line) {
    return line.startsWith(CODE_PREFIX) ? new Result(line.substring(CODE_PREFIX.length()), true) : new Result(line, false);
  }

  public static final class Result {
    private final String text;
    private final boolean code;

    Result(String text, boolean code) {
      this.text = text;
      this.code = code;
    }

    public String getText() {
      return text;
    }

    public boolean isCode() {
      return code;
    }
  }
}
