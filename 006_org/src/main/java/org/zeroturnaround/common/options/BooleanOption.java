/*
 * A Boolean option that reads its value from Properties under its own name.
 */
package org.zeroturnaround.common.options;

import java.util.Properties;

/** Boolean based option */
public class BooleanOption extends Option<Boolean> {
  protected BooleanOption(String name, Boolean value, Boolean def) {
    super(name, value, def);
  }

  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    // A missing key gives the default, and any value other than exactly "true" gives false, so
    // "TRUE" gives false.
    setValue(value == null ? getDefaultValue() : Boolean.valueOf("true".equals(value)));
  }
}
