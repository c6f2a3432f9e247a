/*
 * Stand-in for com.github.jjYBdx4IL.utils.awt.Desktop (a small GitHub utility that Maven Central does not serve):
 * opens a URI in the user's browser through java.awt.Desktop, or the system's opener where AWT can't.
 */
package com.github.jjYBdx4IL.utils.awt;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

public class Desktop {

  public static void browse(URI uri) throws IOException {
    if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
      java.awt.Desktop.getDesktop().browse(uri);
      return;
    }
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    String[] command = os.contains("win") ? new String[] {"rundll32", "url.dll,FileProtocolHandler", uri.toString()}
        : os.contains("mac") ? new String[] {"open", uri.toString()}
        : new String[] {"xdg-open", uri.toString()};
    new ProcessBuilder(command).inheritIO().start();
  }
}
