package com.intellij.openapi.ui.popup;

/** Stand-in for IntelliJ IDEA's JBPopupListener. */
public interface JBPopupListener {
  void beforeShown(LightweightWindowEvent event);

  void onClosed(LightweightWindowEvent event);
}
