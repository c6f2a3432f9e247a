package com.intellij.openapi.diagnostic;

/** Stand-in for IntelliJ IDEA's Attachment: a file attached to an error report (none here). */
public class Attachment {
}
