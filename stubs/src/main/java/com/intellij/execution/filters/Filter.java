package com.intellij.execution.filters;

/** Stand-in for IntelliJ IDEA's Filter: sees each line of a console. */
public interface Filter {
  Result applyFilter(String line, int entireLength);

  /** What a filter makes of a line (the stand-in's console shows no links). */
  class Result {
  }
}
