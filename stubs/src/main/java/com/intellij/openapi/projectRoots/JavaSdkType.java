package com.intellij.openapi.projectRoots;

/** Stand-in for IntelliJ IDEA's JavaSdkType: a JDK kind, which knows its java executable. */
public interface JavaSdkType extends SdkTypeId {
  String getVMExecutablePath(Sdk sdk);
}
