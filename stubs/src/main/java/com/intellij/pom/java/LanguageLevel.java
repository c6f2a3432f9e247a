package com.intellij.pom.java;

/** Stand-in for IntelliJ IDEA's LanguageLevel: a Java language version. */
public enum LanguageLevel {
  JDK_1_6, JDK_1_7, JDK_1_8
}
