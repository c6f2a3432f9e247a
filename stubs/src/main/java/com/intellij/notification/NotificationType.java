package com.intellij.notification;

/** Stand-in for IntelliJ IDEA's NotificationType. */
public enum NotificationType { INFORMATION, WARNING, ERROR }
