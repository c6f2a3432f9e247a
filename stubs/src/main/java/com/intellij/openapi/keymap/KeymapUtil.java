package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.KeyboardShortcut;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/** Stand-in for IntelliJ IDEA's KeymapUtil: the text of a shortcut, as "Ctrl+Alt+F10". */
public class KeymapUtil {
  public static String getShortcutText(KeyboardShortcut shortcut) {
    KeyStroke stroke = shortcut.getFirstKeyStroke();
    String modifiers = InputEvent.getModifiersExText(stroke.getModifiers());
    return (modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(stroke.getKeyCode());
  }
}
