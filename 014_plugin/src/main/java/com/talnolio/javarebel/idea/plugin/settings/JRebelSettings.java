/*
 * Holds the persisted JRebel plugin settings, namely the user's JRebel path and the notification
 * and embedded flags, as getter and setter pairs.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelSettings {

  /**
   * Stays null until set, which is why the getter is nullable.
   */
  private String javaRebelPath;
  private boolean notifications = true;
  /**
   * True by default, so a fresh install uses the embedded JRebel path.
   */
  private boolean embedded = true;

  @Nullable
  public String getJavaRebelPath() {
    return javaRebelPath;
  }

  public void setJavaRebelPath(@NotNull String javaRebelPath) {
    this.javaRebelPath = javaRebelPath;
  }

  public boolean getNotifications() {
    return notifications;
  }

  public void setNotifications(boolean notifications) {
    this.notifications = notifications;
  }

  public boolean getEmbedded() {
    return embedded;
  }

  public void setEmbedded(boolean embedded) {
    this.embedded = embedded;
  }

}
