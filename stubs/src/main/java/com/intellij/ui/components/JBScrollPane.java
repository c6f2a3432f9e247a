package com.intellij.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;

/** Stand-in for IntelliJ IDEA's JBScrollPane: Swing's scroll pane. */
public class JBScrollPane extends JScrollPane {
  public JBScrollPane(Component view) {
    super(view);
  }
}
