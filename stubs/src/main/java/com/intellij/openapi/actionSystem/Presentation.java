package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** Stand-in for IntelliJ IDEA's Presentation: how an action shows. */
public class Presentation {
  private String text;
  private String description;
  private Icon icon;
  private boolean visible = true;
  private boolean enabled = true;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public Presentation clone() {
    Presentation copy = new Presentation();
    copy.text = text;
    copy.description = description;
    copy.icon = icon;
    return copy;
  }
}
