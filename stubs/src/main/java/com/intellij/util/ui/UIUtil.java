package com.intellij.util.ui;

import java.awt.Font;

import javax.swing.UIManager;

/** Stand-in for IntelliJ IDEA's UIUtil. */
public class UIUtil {
  public enum FontSize { NORMAL, SMALL, MINI }

  public static Font getLabelFont() {
    return UIManager.getFont("Label.font");
  }

  public static Font getLabelFont(FontSize size) {
    Font font = getLabelFont();
    return size == FontSize.NORMAL ? font : font.deriveFont(font.getSize2D() - (size == FontSize.SMALL ? 2 : 4));
  }
}
