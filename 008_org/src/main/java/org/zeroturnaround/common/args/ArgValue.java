package org.zeroturnaround.common.args;

/** The value part of an {@link ArgTriple}. */
public abstract class ArgValue<T> {
  protected final T value;

  protected ArgValue(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public abstract String asString(ArgFormatter formatter);

  public abstract ArgValue<T> fromString(String value);
}
