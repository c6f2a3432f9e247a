package com.intellij.ui;

import java.awt.Color;

/** Stand-in for IntelliJ IDEA's JBColor: a colour with a variant for the dark theme (the stand-in shows the light one). */
public class JBColor extends Color {
  public JBColor(Color regular, Color dark) {
    super(regular.getRGB(), true);
  }
}
