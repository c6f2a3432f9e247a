package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

/** Stand-in for IntelliJ IDEA's KeyboardShortcut: a key stroke that performs an action. */
public class KeyboardShortcut {
  private final KeyStroke firstKeyStroke;

  public KeyboardShortcut(KeyStroke firstKeyStroke) {
    this.firstKeyStroke = firstKeyStroke;
  }

  public KeyStroke getFirstKeyStroke() {
    return firstKeyStroke;
  }
}
