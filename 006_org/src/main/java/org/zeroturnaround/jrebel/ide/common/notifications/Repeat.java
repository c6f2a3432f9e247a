package org.zeroturnaround.jrebel.ide.common.notifications;

/** Whether a notification is shown once or again after its recurring delay while its condition holds. */
public enum Repeat {
  ONCE, RECURRING
}
