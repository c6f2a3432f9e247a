package org.zeroturnaround.jrebel.ide.common.notifications;

/** The part of JRebel a notification is about. */
public enum Area {
  CORE, IDE, JREBEL, LICENSING, REMOTING, UNDEFINED
}
