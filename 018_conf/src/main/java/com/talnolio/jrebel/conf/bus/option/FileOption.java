/*
 * A file-valued option that can also be read and set as a path string.
 */
package com.talnolio.jrebel.conf.bus.option;

import java.io.File;

public interface FileOption extends Option {
  public File get();
  public void set(File value);
  
  public String getPath();
  public void setPath(String path);
}
