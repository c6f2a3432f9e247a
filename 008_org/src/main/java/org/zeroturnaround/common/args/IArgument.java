package org.zeroturnaround.common.args;

/** One JVM argument: rendered for a command line, and recognised among existing arguments. */
public interface IArgument {

  String asString(ArgFormatter formatter);

  /** Whether an existing argument (as written on a command line) is this one. */
  boolean matches(String arg);

  /** This argument with the value of an existing one. */
  IArgument fromString(String arg);
}
