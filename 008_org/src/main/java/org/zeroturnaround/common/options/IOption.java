package org.zeroturnaround.common.options;

/** A named configuration value with a default. */
public interface IOption<T> {

  String getName();

  /** The value set, else the default. */
  T getValue();

  T getValueOrDefault();

  String getValueOrDefaultAsString();

  void setValue(T value);

  void addValueChangedListener(IValueChangedListener<T> listener);
}
