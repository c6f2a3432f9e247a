package com.intellij.util.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/** Stand-in for IntelliJ IDEA's JBUI: borders scaled for the screen (the stand-in does not scale). */
public class JBUI {
  public static class Borders {
    public static Border empty(int topAndBottom, int leftAndRight) {
      return new EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
    }
  }
}
