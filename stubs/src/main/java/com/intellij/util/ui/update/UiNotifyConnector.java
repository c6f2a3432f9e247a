package com.intellij.util.ui.update;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/** Stand-in for IntelliJ IDEA's UiNotifyConnector: tells an Activatable when a component is shown. */
public class UiNotifyConnector implements HierarchyListener {
  private final Component component;
  private final Activatable target;

  public UiNotifyConnector(Component component, Activatable target) {
    this.component = component;
    this.target = target;
    component.addHierarchyListener(this);
  }

  public void hierarchyChanged(HierarchyEvent e) {
    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
    if (component.isShowing()) {
      showNotify();
    } else {
      target.hideNotify();
    }
  }

  protected void showNotify() {
    target.showNotify();
  }

  /** Tells only the first showing. */
  public static class Once extends UiNotifyConnector {
    public Once(Component component, Activatable target) {
      super(component, target);
    }

    @Override
    protected void showNotify() {
      super.showNotify();
      getComponent().removeHierarchyListener(this);
    }
  }

  Component getComponent() {
    return component;
  }
}
