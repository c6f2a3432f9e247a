package com.intellij.openapi.ui;

import java.awt.Color;

/** Stand-in for IntelliJ IDEA's MessageType: a balloon's kind and colour. */
public class MessageType {
  public static final MessageType ERROR = new MessageType(new Color(255, 204, 204));
  public static final MessageType INFO = new MessageType(new Color(186, 238, 186));
  public static final MessageType WARNING = new MessageType(new Color(249, 247, 142));

  private final Color popupBackground;

  private MessageType(Color popupBackground) {
    this.popupBackground = popupBackground;
  }

  public Color getPopupBackground() {
    return popupBackground;
  }
}
