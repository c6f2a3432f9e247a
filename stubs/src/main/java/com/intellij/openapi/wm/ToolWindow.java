package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

/** Stand-in for IntelliJ IDEA's ToolWindow: its tabs; activating it shows it (the stand-in only records it). */
public class ToolWindow {
  private final ContentManager contentManager = new ContentManager();
  private volatile boolean active;

  public ContentManager getContentManager() {
    return contentManager;
  }

  public void activate(Runnable runnable, boolean autoFocusContents, boolean forced) {
    active = true;
    if (runnable != null) runnable.run();
  }

  public boolean isActive() {
    return active;
  }
}
