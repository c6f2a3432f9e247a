package com.intellij.ide;

import com.intellij.openapi.diagnostic.Logger;
import com.github.jjYBdx4IL.utils.awt.Desktop;

import java.io.IOException;
import java.net.URI;

/** Stand-in for IntelliJ IDEA's BrowserUtil: opens the page in the system's browser. */
public class BrowserUtil {
  public static void browse(java.net.URL url) {
    browse(url.toString());
  }

  public static void browse(java.io.File file) {
    browse(file.toURI().toString());
  }

  public static void browse(String url) {
    try {
      Desktop.browse(URI.create(url));
    } catch (IOException e) {
      Logger.getInstance(BrowserUtil.class.getName()).warn("Cannot open " + url, e);
    }
  }
}
