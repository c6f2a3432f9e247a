package com.intellij.execution.ui;

import com.intellij.execution.filters.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for IntelliJ IDEA's ConsoleView: the lines of a run, passed through its filters (also those added later), and
 * echoed to stdout.
 */
public class ConsoleView implements ExecutionConsole {
  private final List<String> lines = new ArrayList<String>();
  private final List<Filter> filters = new ArrayList<Filter>();
  private int length;

  public synchronized void print(String line) {
    lines.add(line);
    System.out.println(line);
    length += line.length() + 1;
    for (Filter filter : filters) filter.applyFilter(line, length);
  }

  public synchronized void addMessageFilter(Filter filter) {
    filters.add(filter);
    int entire = 0;
    for (String line : lines) filter.applyFilter(line, entire += line.length() + 1);
  }

  public synchronized List<String> getLines() {
    return new ArrayList<String>(lines);
  }
}
