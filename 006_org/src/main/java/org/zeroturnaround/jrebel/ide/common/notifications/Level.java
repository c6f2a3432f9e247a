package org.zeroturnaround.jrebel.ide.common.notifications;

/** How serious a notification is. */
public enum Level {
  INFO, WARNING, ERROR, OFF, UNDEFINED
}
