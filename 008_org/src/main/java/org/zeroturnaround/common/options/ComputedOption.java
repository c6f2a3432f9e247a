package org.zeroturnaround.common.options;

/**
 * An option whose value is computed from another option's value, and written back through it.
 */
public abstract class ComputedOption<T, S> implements IOption<T> {
  private final IOption<S> source;

  public ComputedOption(IOption<S> source) {
    this.source = source;
  }

  public abstract T apply(S value);

  public abstract S unapply(T value);

  public String getName() {
    return source.getName();
  }

  public T getValue() {
    S value = source.getValue();
    return value == null ? null : apply(value);
  }

  public T getValueOrDefault() {
    S value = source.getValueOrDefault();
    return value == null ? null : apply(value);
  }

  public String getValueOrDefaultAsString() {
    T value = getValueOrDefault();
    return value == null ? "" : value.toString();
  }

  public void setValue(T value) {
    source.setValue(value == null ? null : unapply(value));
  }

  public void addValueChangedListener(final IValueChangedListener<T> listener) {
    final IOption<T> self = this;
    source.addValueChangedListener(option -> listener.valueChanged(self));
  }
}
