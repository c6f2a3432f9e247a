package com.intellij.openapi.projectRoots;

/** Stand-in for IntelliJ IDEA's SdkTypeId: the kind of an SDK. */
public interface SdkTypeId {
}
