/*
 * Forwards only .class resources to the next visitor and reports group boundaries as the stream
 * passes. When a class's group differs from the previous one, onGroupExit fires for the old group
 * and onGroupEnter for the new one, before the class is forwarded. close ends the last open group.
 * A group that reappears after another is entered again.
 */
package com.talnolio.jrebel.android;

import java.io.Closeable;

public abstract class GroupTrackingVisitor extends ForwardingVisitor2 implements Closeable {

  private final GroupNamer namer;
  private String currentGroup;

  public GroupTrackingVisitor(EntryVisitor classWriter, GroupNamer namer) {
    super(classWriter);
    this.namer = namer;
  }

  @Override
  public final void accept(Resource resource) {
    String path = resource.getName();
    if (path.endsWith(".class")) {
      String group = namer.getGroupName(resource);
      switchGroup(group);
      super.accept(resource);
    }
  }

  @Override
  public void close() {
    switchGroup(null);
  }

  /**
   * Null means no group. Switching from null to null, or to the same group, does nothing, so each
   * exit matches an earlier enter.
   */
  private void switchGroup(String group) {
    if (group == null) {
      if (currentGroup == null) {
        return;
      }
    } else if (group.equals(currentGroup)) {
      return;
    }

    if (currentGroup != null) {
      onGroupExit(currentGroup);
    }

    currentGroup = group;

    if (group != null) {
      onGroupEnter(group);
    }
  }

  public abstract void onGroupEnter(String group);
  public abstract void onGroupExit(String group);

}
