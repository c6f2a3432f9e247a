package com.intellij.openapi.ui.playback.commands;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

/** Stand-in for IntelliJ IDEA's ActionCommand: the input event with which an action is performed programmatically. */
public class ActionCommand {
  public static InputEvent getInputEvent(String actionName) {
    return new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED);
  }
}
