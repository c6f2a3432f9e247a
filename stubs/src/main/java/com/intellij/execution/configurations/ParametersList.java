package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for IntelliJ IDEA's ParametersList: command-line arguments (double quotes group words). */
public class ParametersList {
  private final List<String> parameters = new ArrayList<String>();

  public void add(String parameter) {
    parameters.add(parameter);
  }

  /** Adds -Dname=value. */
  public void addProperty(String name, String value) {
    add("-D" + name + "=" + value);
  }

  public void addAt(int index, String parameter) {
    parameters.add(index, parameter);
  }

  public void addAll(String... parameters) {
    addAll(Arrays.asList(parameters));
  }

  public void addAll(List<String> parameters) {
    this.parameters.addAll(parameters);
  }

  public void addParametersString(String parameters) {
    StringBuilder current = new StringBuilder();
    boolean quoted = false, any = false;
    for (char c : parameters.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        any = true;
      } else if (Character.isWhitespace(c) && !quoted) {
        if (any) add(current.toString());
        current.setLength(0);
        any = false;
      } else {
        current.append(c);
        any = true;
      }
    }
    if (any) add(current.toString());
  }

  public List<String> getList() {
    return new ArrayList<String>(parameters);
  }

  public String[] getArray() {
    return parameters.toArray(new String[0]);
  }

  public String getParametersString() {
    return join(parameters);
  }

  static String join(List<String> parameters) {
    StringBuilder result = new StringBuilder();
    for (String p : parameters) {
      if (result.length() > 0) result.append(' ');
      result.append(p.contains(" ") ? "\"" + p + "\"" : p);
    }
    return result.toString();
  }
}
