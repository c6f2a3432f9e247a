package com.intellij.openapi.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Stand-in for IntelliJ IDEA's IconLoader: an icon from a class-path resource (null when there is none). */
public class IconLoader {
  public static Icon getIcon(String path) {
    URL url = IconLoader.class.getResource(path);
    return url == null ? null : new ImageIcon(url);
  }
}
