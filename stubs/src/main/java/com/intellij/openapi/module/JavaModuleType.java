package com.intellij.openapi.module;

/** Stand-in for IntelliJ IDEA's JavaModuleType: the type of every module of the stand-in. */
public class JavaModuleType extends ModuleType {
  public JavaModuleType() {
    super("JAVA_MODULE");
  }
}
