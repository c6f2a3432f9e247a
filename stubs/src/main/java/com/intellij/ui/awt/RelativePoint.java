package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;

/** Stand-in for IntelliJ IDEA's RelativePoint: a point in a component's coordinates. */
public class RelativePoint {
  private final Component component;
  private final Point point;

  public RelativePoint(Component component, Point point) {
    this.component = component;
    this.point = point;
  }

  public Component getComponent() {
    return component;
  }

  public Point getPoint() {
    return point;
  }
}
