package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.keymap.KeymapUtil;

/**
 * Displays key bindings for Android Studio.
 */
public class ApplyChangesKey {

  /** Returns the text of the keyboard shortcut assigned to the action, or null if there is none */
  public static String getShortcutText(final String path) {
    ActionManager actionManager = ActionManager.getInstance();
    KeyboardShortcut keyboardShortcut = actionManager.getKeyboardShortcut(path);
    if (keyboardShortcut != null) {
      return KeymapUtil.getShortcutText(keyboardShortcut);
    }
    return null;
  }

  /**
   * Wraps the shortcut in parentheses for appending to a label, e.g. "(Ctrl+F10)". With no
   * shortcut it returns an empty string, so callers never get null.
   */
  public static String getShortcutSuffix(final String path) {
    final String shortcutText = getShortcutText(path);
    return shortcutText != null ? "(" + shortcutText + ")" : "";
  }
}
