package com.talnolio.jrebel.android.studio;

/**
 * Writes an enum constant by its name.
 */
public class EnumAdapter<E extends Enum<E>> extends TypeAdapter2<E> {
  private final Class<E> type;

  public EnumAdapter(Class<E> type) {
    this.type = type;
  }

  @Override
  public void writeProperties(PropertiesWriter out, String basePropertyName, E value) {
    if (value != null) {
      out.setProperty(basePropertyName, value.name());
    }
  }

  @Override
  public E readProperties(PropertiesReader in, String basePropertyName) {
    String value = in.getProperty(basePropertyName);
    return value == null ? null : fromString(basePropertyName, value);
  }

  public E fromString(String propertyName, String value) {
    try {
      return Enum.valueOf(type, value);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Invalid value of " + propertyName + ": " + value, e);
    }
  }
}
