package com.intellij.openapi.ui.popup;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;

/** Stand-in for IntelliJ IDEA's BalloonBuilder. */
public class BalloonBuilder {
  private final String html;
  private final Icon icon;
  private final Color color;
  private final HyperlinkListener listener;
  private long fadeoutTime;

  BalloonBuilder(String html, Icon icon, Color color, HyperlinkListener listener) {
    this.html = html;
    this.icon = icon;
    this.color = color;
    this.listener = listener;
  }

  public BalloonBuilder setFadeoutTime(long fadeoutTime) {
    this.fadeoutTime = fadeoutTime;
    return this;
  }

  public BalloonBuilder setHideOnClickOutside(boolean hide) {
    return this;
  }

  public BalloonBuilder setHideOnKeyOutside(boolean hide) {
    return this;
  }

  public BalloonBuilder setHideOnFrameResize(boolean hide) {
    return this;
  }

  public BalloonBuilder setCloseButtonEnabled(boolean enabled) {
    return this;
  }

  public BalloonBuilder setShowCallout(boolean show) {
    return this;
  }

  public Balloon createBalloon() {
    return new Balloon(html, icon, color, listener, fadeoutTime);
  }
}
