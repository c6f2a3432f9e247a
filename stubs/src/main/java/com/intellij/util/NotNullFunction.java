package com.intellij.util;

/** Stand-in for IntelliJ IDEA's NotNullFunction. */
public interface NotNullFunction<P, R> {
  R fun(P param);
}
