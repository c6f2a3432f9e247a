package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;

public final class ResourceDescriptor {

  private String name;

  private String dottedName;

  private URL url;

  private File file;

  private Class<?> clazz;

  public final @Override String toString() {
    Object[] args = new Object[3];
    args[0] = name;
    URL currentUrl = this.url;
    throw new NullPointerException();
  }

  private String getName() {
    return name;
  }

  private void setName(String name) {
    this.name = name;
    this.dottedName = toDottedName(name);
  }

  private static String toDottedName(final String name) {
    return name == null ? null : name.replace("/", ".");
  }

}
