package org.zeroturnaround.common;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

/**
 * A value that may be absent.
 */
public final class Maybe<T> {
  private static final Maybe<Object> NONE = new Maybe<Object>(null, false);

  private final T value;
  private final boolean defined;

  private Maybe(T value, boolean defined) {
    this.value = value;
    this.defined = defined;
  }

  @SuppressWarnings("unchecked")
  public static <T> Maybe<T> none() {
    return (Maybe<T>) NONE;
  }

  public static <T> Maybe<T> some(T value) {
    return new Maybe<T>(value, true);
  }

  /** {@link #none()} for {@code null}, else {@link #some(Object)}. */
  public static <T> Maybe<T> nullable(T value) {
    return value == null ? Maybe.<T>none() : some(value);
  }

  public boolean isDefined() {
    return defined;
  }

  public boolean isEmpty() {
    return !defined;
  }

  public T get() {
    if (!defined) {
      throw new NoSuchElementException("Maybe.none()");
    }
    return value;
  }

  public T getOrElse(T other) {
    return defined ? value : other;
  }

  /** This if defined, else the other. */
  public Maybe<T> orElse(Supplier<Maybe<T>> other) {
    return defined ? this : other.get();
  }

  @Override
  public String toString() {
    return defined ? "some(" + value + ")" : "none";
  }
}
