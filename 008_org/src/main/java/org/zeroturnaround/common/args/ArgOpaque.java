package org.zeroturnaround.common.args;

/** An argument taken as a whole, e.g. -noverify. */
public class ArgOpaque implements IArgument {
  private final String value;

  public ArgOpaque(String value) {
    this.value = value;
  }

  public String asString(ArgFormatter formatter) {
    return value;
  }

  public boolean matches(String arg) {
    return value.equals(arg);
  }

  public IArgument fromString(String arg) {
    return new ArgOpaque(arg);
  }

  @Override
  public String toString() {
    return value;
  }
}
