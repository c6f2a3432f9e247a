/*
 * Option holding a File, stored in properties as its path. Change events fire only when the new
 * File is not equal to the current one, and null is allowed both as a value and as the default.
 */
package com.talnolio.jrebel.conf.bus.option;

import java.io.File;

public class FileOptionImpl extends BaseOption implements FileOption {
  private final File defaultValue;
  private File value;
  
  public FileOptionImpl(String name) {
    this(name, null);
  }
  
  public FileOptionImpl(String name, File defaultValue) {
    this(name, defaultValue, defaultValue);
  }

  public FileOptionImpl(String name, File defaultValue, File value) {
    super(name);
    this.defaultValue = defaultValue;
    this.value = value;
  }

  protected synchronized Object clone() {
    return new FileOptionImpl(name, defaultValue, value);
  }
  
  public synchronized boolean isDefault() {
    return defaultValue == null ? value == null : defaultValue.equals(value);
  }
  
  public synchronized void reset() {
    set(defaultValue);
  }
  
  public synchronized File get() {
    return value;
  }
  
  public synchronized void set(File value) {
    if (this.value == null ? value == null : this.value.equals(value)) return;
    this.value = value;
    valueChanged();
  }

  protected synchronized String format() {
    return value == null ? null : value.getPath();
  }
  
  /**
   * Unlike setPath, an empty string here becomes new File("") rather than null.
   */
  protected void parse(String str) {
    set(str == null ? null : new File(str));
  }

  /**
   * Maps no file to "", and setPath maps "" or null back to no file, so a path survives a round
   * trip through these two methods.
   */
  public synchronized String getPath() {
    File file = get();
    return file == null ? "" : file.getPath();
  }

  public synchronized void setPath(String path) {
    File file = null;
    if (path != null && !"".equals(path)) file = new File(path);
    set(file);
  }
}
