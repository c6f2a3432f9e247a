package org.zeroturnaround.common.options;

/** Told when an option's value changes. */
public interface IValueChangedListener<T> {

  void valueChanged(IOption<T> option);
}
