package org.zeroturnaround.jrebel.ide.common.utils;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * The pictures of the IDE-common screens, from /icons on the class path.
 */
public final class Icons {

  private Icons() {
  }

  /** The picture /icons/NAME.png. */
  public static ImageIcon getIcon(String name) {
    return load(name + ".png");
  }

  /** An animated picture /icons/FILE (a GIF). */
  public static ImageIcon getAnimatedIcon(String file) {
    return load(file);
  }

  private static ImageIcon load(String file) {
    URL url = Icons.class.getResource("/icons/" + file);
    if (url == null) {
      throw new IllegalArgumentException("No icon " + file);
    }
    return new ImageIcon(url);
  }
}
