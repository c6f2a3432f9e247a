package com.intellij.openapi.ui.popup;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;

/** Stand-in for IntelliJ IDEA's JBPopupFactory: balloons only. */
public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, Icon icon, Color fillColor, HyperlinkListener listener) {
    return new BalloonBuilder(htmlContent, icon, fillColor, listener);
  }
}
