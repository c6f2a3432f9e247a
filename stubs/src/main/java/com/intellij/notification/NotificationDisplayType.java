package com.intellij.notification;

/** Stand-in for IntelliJ IDEA's NotificationDisplayType: how a group's notifications show. */
public enum NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }
