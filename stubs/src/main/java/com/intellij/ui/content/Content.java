package com.intellij.ui.content;

/** Stand-in for IntelliJ IDEA's Content: a tab of a tool window, with its user data. */
public class Content {
  private final ContentManager manager;
  private final String displayName;
  private final java.util.Map<Object, Object> userData = new java.util.concurrent.ConcurrentHashMap<Object, Object>();

  public Content(ContentManager manager, String displayName) {
    this.manager = manager;
    this.displayName = displayName;
  }

  private long executionId;

  /** The id of the run whose console this is. */
  public long getExecutionId() {
    return executionId;
  }

  public void setExecutionId(long executionId) {
    this.executionId = executionId;
  }

  public ContentManager getManager() {
    return manager;
  }

  public String getDisplayName() {
    return displayName;
  }

  @SuppressWarnings("unchecked")
  public <T> T getUserData(com.intellij.openapi.util.Key<T> key) {
    return (T) userData.get(key);
  }

  public <T> void putUserData(com.intellij.openapi.util.Key<T> key, T value) {
    userData.put(key, value);
  }
}
