package org.zeroturnaround.common.options;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A configuration option read from and saved to properties under its name.
 */
public class Option<T> implements IOption<T> {
  protected final String name;
  private final T defaultValue;
  private volatile T value;
  private Function<String, T> parser;
  private boolean writeDefault;
  private final List<IValueChangedListener<T>> listeners = new CopyOnWriteArrayList<IValueChangedListener<T>>();

  protected Option(String name, T value, T def) {
    this.name = name;
    this.value = value;
    this.defaultValue = def;
  }

  private static <T> Option<T> parsed(String name, T def, Function<String, T> parser) {
    Option<T> option = new Option<T>(name, null, def);
    option.parser = parser;
    return option;
  }

  public static Option<File> file(String name) {
    return parsed(name, null, File::new);
  }

  /** A file option whose default is saved too. */
  public static Option<File> fileWithDefaultForceSave(String name, File def) {
    Option<File> option = parsed(name, def, File::new);
    option.setWriteDefault(true);
    return option;
  }

  public static Option<String> stringWithDefault(String name, String def) {
    return parsed(name, def, Function.identity());
  }

  public static Option<Integer> intWithDefault(String name, int def) {
    return parsed(name, def, Integer::valueOf);
  }

  public static Option<Boolean> boolWithDefault(String name, boolean def) {
    return new BooleanOption(name, null, def);
  }

  /** Whether {@link #saveIn(Properties)} writes the default when no value is set. */
  public void setWriteDefault(boolean writeDefault) {
    this.writeDefault = writeDefault;
  }

  public String getName() {
    return name;
  }

  public T getValue() {
    return getValueOrDefault();
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  public T getValueOrDefault() {
    T v = value;
    return v != null ? v : defaultValue;
  }

  public String getValueOrDefaultAsString() {
    T v = getValueOrDefault();
    return v == null ? "" : v.toString();
  }

  public void setValue(T newValue) {
    T old = value;
    value = newValue;
    if (!Objects.equals(old, newValue)) {
      for (IValueChangedListener<T> listener : listeners) {
        listener.valueChanged(this);
      }
    }
  }

  public void addValueChangedListener(IValueChangedListener<T> listener) {
    listeners.add(listener);
  }

  public void loadFrom(Properties props) {
    String text = props.getProperty(name);
    T parsedValue = null;
    if (text != null) {
      try {
        parsedValue = parser.apply(text.trim());
      } catch (RuntimeException e) {
        // a malformed value counts as none
      }
    }
    setValue(parsedValue);
  }

  public void saveIn(Properties props) {
    T v = value;
    if (v == null && writeDefault) {
      v = defaultValue;
    }
    if (v != null) {
      props.setProperty(name, v.toString());
    }
  }

  @Override
  public String toString() {
    return name + "=" + value + " (default " + defaultValue + ")";
  }
}
