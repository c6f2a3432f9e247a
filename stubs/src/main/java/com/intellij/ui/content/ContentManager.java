package com.intellij.ui.content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for IntelliJ IDEA's ContentManager: the tabs of a tool window, one of them selected. */
public class ContentManager {
  private final List<Content> contents = new CopyOnWriteArrayList<Content>();
  private volatile Content selected;

  public Content addContent(String displayName) {
    Content content = new Content(this, displayName);
    contents.add(content);
    return content;
  }

  public boolean removeContent(Content content, boolean dispose) {
    return contents.remove(content);
  }

  public Content[] getContents() {
    return contents.toArray(new Content[0]);
  }

  public void setSelectedContent(Content content) {
    selected = content;
  }

  public Content getSelectedContent() {
    return selected;
  }
}
